/*
 * Empty final bill plugin that adds nothing to AbstractBillPlugIn.
 */
package kd.scm.pur.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

public final class PurModuleReceiptEditPlugin extends AbstractBillPlugIn {
}
