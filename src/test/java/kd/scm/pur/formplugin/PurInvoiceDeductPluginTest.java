/*
 * Tests two dialogs opened from an invoice. The deduct form copies the parent's material, deduct
 * amount and after-deduct tax amount from custom parameters. The detail form rebuilds its entry
 * rows from JSON whose keys end in 3. material saves a material with a number and returns its key;
 * param builds a show parameter for a form id.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.host.FormHost;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurInvoiceDeductPluginTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    private static Object material(String number) {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {material});
        return material.getPkValue();
    }

    private static FormShowParameter param(String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        return param;
    }

    @Test
    public void deductFormTakesTheParentsValues() {
        FormShowParameter param = param("pur_invoicededuct");
        param.setCustomParam("material", material("M1"));
        param.setCustomParam("deductamount", new BigDecimal("12.50"));
        // The string "100" is converted to BigDecimal on the form.
        param.setCustomParam("afterdeducttaxamount", "100");
        IDataModel model = FormHost.open(param).getModel();
        assertEquals("M1", ((DynamicObject) model.getValue("material")).getString("number"));
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) model.getValue("deductamount")));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("afterdeducttaxamount")));
        assertEquals(null, model.getValue("curr"));
        // Without parameters deductamount is the BigDecimal.ZERO instance itself, as assertSame
        // checks.
        assertSame(BigDecimal.ZERO, FormHost.open(param("pur_invoicededuct")).getModel().getValue("deductamount"));
    }

    @Test
    public void detailFormRebuildsTheEntryFromSuffixedKeys() {
        Object m1 = material("M1");
        FormShowParameter param = param("pur_invoicedeductdetail");
        // Three JSON objects become three rows, and keys ending in 3 map to the unsuffixed fields.
        // The plain "qty":9 does not override qty3, and the object with only remark3 still yields
        // a row, with no bill number. The string "3.5" becomes the tax price.
        param.setCustomParam("pur_handcheck", "[{\"billno3\":\"RK-1\",\"material3\":" + m1 + ",\"qty3\":2,\"taxamount3\":20.5,\"qty\":9},"
            + "{\"remark3\":\"x\"},{\"billno3\":\"RK-2\",\"taxprice3\":\"3.5\"}]");
        IDataModel model = FormHost.open(param).getModel();
        assertEquals(3, model.getEntryRowCount("entryentity"));
        DynamicObject first = model.getEntryRowEntity("entryentity", 0);
        assertEquals("RK-1", first.getString("billno"));
        assertEquals("M1", first.getString("material.number"));
        assertEquals(0, new BigDecimal("2").compareTo(first.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("20.5").compareTo(first.getBigDecimal("taxamount")));
        assertEquals(null, model.getValue("billno", 1));
        assertEquals("RK-2", model.getValue("billno", 2));
        assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) model.getValue("taxprice", 2)));
    }
}
