package kd.scm.pur.common.ecinvoice.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 电商发票通用服务
 *
 */
public class GenericEcInvoiceService {

	/**
	 * ERP invoice type -> JD invoice type. In the ERP, "1" is an ordinary (electronic) invoice
	 * and "2" a VAT special invoice; JD takes 3 for the electronic ordinary invoice and 2 for the
	 * VAT special invoice.
	 */
	private static final Map<String, String> JD_INV_TYPE_MAP = new HashMap<>(4);

	static {
		JD_INV_TYPE_MAP.put("1", "3");
		JD_INV_TYPE_MAP.put("2", "2");
	}

	private GenericEcInvoiceService() {
	}

	/**
	 * Maps an ERP invoice type to the invoice type of the given e-commerce platform. JD and JD pro
	 * share one table. An unknown type or a platform with no table gives null.
	 *
	 * @param invType ERP invoice type
	 * @param platformCode platform code (EcPlatformEnum value)
	 * @return the platform's invoice type, or null when unmapped
	 */
	public static String ierpMapEcInvType(String invType, String platformCode) {
		if (invType == null) {
			return null;
		}
		if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platformCode)
				|| EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platformCode)) {
			return JD_INV_TYPE_MAP.get(invType);
		}
		return null;
	}
}
