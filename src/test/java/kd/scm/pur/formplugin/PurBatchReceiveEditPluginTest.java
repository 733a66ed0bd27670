/*
 * Drives the pur_batchreceive form through an in-memory host and checks what its plugin does with
 * open dispatch bills. It covers which bills, entries and supplier nodes load, and how the detail
 * and per-material sums follow head selection. It also covers how quantity, shelf-life date,
 * warehouse and location edits are checked, and how reject, receipt, inbound and CQ pushes write
 * numbers back to the stored bills. setUp rebuilds the same store before every test. Each test
 * then opens a fresh view, selects head rows, edits detail cells or clicks items, and asserts on
 * the view's rows and messages or on entries reloaded from the store.
 */
package kd.scm.pur.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.host.FormHost;
import kd.bos.mvc.host.HostView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurBatchReceiveEditPluginTest {
    /**
     * Entry keys of the form's four grids: the dispatch bill heads, the detail rows of the
     * selected heads, the loaded entries of all listed bills, and the sums per material and unit.
     */
    private static final String HEAD = "head_entryentity";
    private static final String DETAIL = "detail_entryentity";
    private static final String ALL = "all_entryentity";
    private static final String SUM = "sum_matentryentity";

    /**
     * Base data and bills rebuilt by setUp; JUnit 4 creates a new test instance for each test
     * method, so these fields and orderRow start fresh every time.
     */
    private DynamicObject org;
    private DynamicObject supplierA;
    private DynamicObject supplierB;
    private DynamicObject materialA;
    private DynamicObject materialB;
    private DynamicObject unit;
    private DynamicObject order;
    private DynamicObject bill1;
    private DynamicObject bill2;
    /**
     * Index of the next purchase order entry that dispatch links a row to; it only grows, and the
     * order has four entries, so a fifth dispatch row in one test would index past the end (setUp
     * already uses three).
     */
    private int orderRow;

    @Before
    public void setUp() {
        // Clearing the store first stops records saved by an earlier test from showing up as extra
        // open bills or base data.
        DataStore.clear();
        RequestContext.setUserId(1L);
        org = base("bos_org", "ORG1");
        supplierA = base("bd_supplier", "SUP1");
        supplierB = base("bd_supplier", "SUP2");
        materialA = base("bd_material", "MAT1");
        materialB = base("bd_material", "MAT2");
        unit = base("bd_measureunits", "PCS");
        // Inventory info exists only for material A: shelf life managed in days with a life of 10,
        // lots enabled, end-date mode "0"; material B gets none, which is why its lot and date
        // cells end up locked.
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bd_materialinventoryinfo");
        info.set("masterid", materialA.getPkValue());
        info.set("createorg", org.getPkValue());
        info.set("enableshelflifemgr", true);
        info.set("enablelot", true);
        info.set("shelflifeunit", "day");
        info.set("shelflife", 10);
        info.set("calculationforenddate", "0");
        save(info);
        // Status C purchase order with four entries of 20 each: entries 0 and 1 are material A,
        // entries 2 and 3 material B; dispatch rows point at these entries in turn through
        // orderRow.
        order = BusinessDataServiceHelper.newDynamicObject("pur_order");
        order.set("billno", "PO001");
        order.set("billstatus", "C");
        order.set("supplier", supplierA.getPkValue());
        order.set("org", org.getPkValue());
        for (int i = 0; i < 4; i++) {
            DynamicObject row = order.getDynamicObjectCollection("materialentry").addNew();
            row.set("material", (i < 2 ? materialA : materialB).getPkValue());
            row.set("qty", new BigDecimal("20"));
        }
        save(order);
        // D001: material A, 10 and 5 dispatched, 2 of the second already received; D002: material B, 8.
        bill1 = dispatch("D001", supplierA, materialA, 10, materialA, 5);
        // Leaves 5 - 2 = 3 of the second D001 entry still to receive, the figure later tests build
        // on.
        bill1.getDynamicObjectCollection("materialentry").get(1).set("sumreceiptqty", new BigDecimal("2"));
        save(bill1);
        bill2 = dispatch("D002", supplierB, materialB, 8);
    }

    /**
     * Persists one object through SaveServiceHelper and hands the same instance back so calls can
     * be chained.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Creates a base-data record whose name is its number plus " name", e.g. MAT1 becomes "MAT1
     * name", the text the due-date error message quotes.
     */
    private static DynamicObject base(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", number + " name");
        return save(obj);
    }

    /**
     * Builds and saves a status C dispatch bill for the setUp org; the varargs alternate material
     * and quantity, so an odd count throws on rows[i + 1]. Each row gets unit PCS, entry status A
     * and links to PO001 and to the next order entry, e.g. D002 built after D001's two rows links
     * to order entry 2.
     */
    private DynamicObject dispatch(String billno, DynamicObject supplier, Object... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pur_saloutstock");
        bill.set("billno", billno);
        bill.set("billstatus", "C");
        bill.set("supplier", supplier.getPkValue());
        bill.set("org", org.getPkValue());
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
            row.set("material", ((DynamicObject) rows[i]).getPkValue());
            row.set("unit", unit.getPkValue());
            // The quantity goes through toString, so an int or a string literal both give an exact
            // BigDecimal.
            row.set("qty", new BigDecimal(rows[i + 1].toString()));
            row.set("entrystatus", "A");
            row.set("pobillid", order.getPkValue());
            row.set("pobillno", "PO001");
            // orderRow++ hands out order entries in creation order across every dispatch call made
            // in one test.
            row.set("poentryid", order.getDynamicObjectCollection("materialentry").get(orderRow++).getPkValue());
        }
        return save(bill);
    }

    /**
     * Each call opens a new view that loads from the store as it is at that moment.
     */
    private static HostView open() {
        return FormHost.open("pur_batchreceive");
    }

    private static DynamicObjectCollection rows(HostView view, String entryKey) {
        return view.getModel().getEntryEntity(entryKey);
    }

    /**
     * Joins head bill numbers in row order, so an expected string such as "D001,D002" also checks
     * the load order.
     */
    private static String billnos(HostView view) {
        List<String> billnos = new ArrayList<>();
        for (DynamicObject row : rows(view, HEAD)) {
            billnos.add(row.getString("billno"));
        }
        return String.join(",", billnos);
    }

    private static BigDecimal detail(HostView view, String field, int row) {
        return rows(view, DETAIL).get(row).getBigDecimal(field);
    }

    /**
     * Matches by substring, for messages whose tail (a generated bill number or extra detail) is
     * not fixed; other assertions compare whole messages with contains on the list.
     */
    private static boolean hasMessage(HostView view, String text) {
        for (String message : view.getMessages()) {
            if (message.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses to midnight in the default time zone; a bad literal becomes an unchecked
     * IllegalArgumentException so tests need no throws clause.
     */
    private static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The filter array is empty, so every stored record of the entity is loaded, with only the id
     * field selected.
     */
    private static DynamicObject[] load(String entity) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[0]);
    }

    /**
     * Reloads the bill from the store so assertions see what the plugin wrote back, not the copy
     * the test still holds.
     */
    private static DynamicObject storedEntry(DynamicObject bill, int row) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pur_saloutstock")
                .getDynamicObjectCollection("materialentry").get(row);
    }

    /**
     * Confirms the child form that a push opened (the rule choice) with its btnok, which lets the
     * push go on.
     */
    private static void confirmRule(HostView view) {
        view.getLastChild().click("btnok");
    }

    @Test
    public void openLoadsOpenBillsTheirRemainingEntriesAndSuppliers() {
        // A bill at status A for supplier A must not be loaded, so only the two status C bills
        // appear.
        DynamicObject draft = dispatch("D003", supplierA, materialB, 4);
        draft.set("billstatus", "A");
        save(draft);
        HostView view = open();
        assertEquals("D001,D002", billnos(view));
        // ALL holds the three entries of D001 and D002; its row 1, the second D001 entry, shows 5
        // - 2 = 3 still to receive.
        DynamicObjectCollection all = rows(view, ALL);
        assertEquals(3, all.size());
        assertEquals(0, new BigDecimal("3").compareTo(all.get(1).getBigDecimal("receiveqty4")));
        assertEquals("D001", all.get(1).getString("billno4"));
        // The root and one node per supplier.
        assertEquals(3, view.<TreeView>getControl("treeviewap").getNodes().size());
    }

    @Test
    public void openOnAnEmptyStoreGivesTheNoDataTip() {
        // Clearing after setUp leaves no bills at all, so opening the form shows the no-data tip.
        DataStore.clear();
        HostView view = open();
        assertTrue(view.getMessages().contains("tip: 对不起，暂无相关数据。"));
    }

    @Test
    public void selectingHeadRowsFillsDetailAndSumByMaterialAndUnit() {
        HostView view = open();
        // Selecting both heads puts D001's two entries and D002's one into the detail grid.
        view.selectRows(HEAD, 0, 1);
        assertEquals(3, rows(view, DETAIL).size());
        DynamicObjectCollection sum = rows(view, SUM);
        assertEquals(2, sum.size());
        // Sum rows are keyed by material pk followed by unit pk, and their order is not fixed, so
        // the material A row is picked by key; it sums dispatched 10 + 5 = 15 and receivable 10 +
        // 3 = 13.
        String keyA = String.valueOf(materialA.getPkValue()) + unit.getPkValue();
        DynamicObject sumA = keyA.equals(sum.get(0).getString("groupkey2")) ? sum.get(0) : sum.get(1);
        assertEquals(0, new BigDecimal("15").compareTo(sumA.getBigDecimal("qty2")));
        assertEquals(0, new BigDecimal("13").compareTo(sumA.getBigDecimal("receiveqty2")));
        // Material A keeps shelf life and lot; material B has no inventory info.
        assertTrue(view.isEnabled("lot1", 0));
        assertFalse(view.isEnabled("lot1", 2));
        assertFalse(view.isEnabled("proddate1", 2));
    }

    @Test
    public void quantitiesOverTheLimitAreRefusedAndTheSumFollows() {
        HostView view = open();
        // Only D001 is selected, so detail row 0 has 10 left and row 1 has 3.
        view.selectRows(HEAD, 0);
        // 12 exceeds the 10 left on row 0: the edit is refused with a 1-based row number in the
        // message and the quantity stays at 10.
        view.setValue("receiveqty1", new BigDecimal("12"), 0);
        assertTrue(view.getMessages().contains("message: 第1行收货数量不允许大于的发货数量。"));
        assertEquals(0, BigDecimal.TEN.compareTo(detail(view, "receiveqty1", 0)));
        // Row 1 drops to 1 and the material A sum follows: 10 + 1 = 11.
        view.setValue("receiveqty1", BigDecimal.ONE, 1);
        assertEquals(0, new BigDecimal("11").compareTo(rows(view, SUM).get(0).getBigDecimal("receiveqty2")));
        // On row 1, received 1 plus rejected 2 equals the 3 left and is accepted; on row 0,
        // rejecting 1 makes 10 + 1 = 11, over 10, so it is refused and reset to 0.
        view.setValue("newrejqty1", new BigDecimal("2"), 1);
        view.setValue("newrejqty1", BigDecimal.ONE, 0);
        assertTrue(view.getMessages().contains("message: 第1行收货数量和不合格数量之和不允许大于的发货数量。"));
        assertEquals(0, BigDecimal.ZERO.compareTo(detail(view, "newrejqty1", 0)));
        assertEquals(0, new BigDecimal("2").compareTo(detail(view, "newrejqty1", 1)));
    }

    @Test
    public void shelfLifeDatesFollowEachOtherAndAnEarlierDueDateIsRefused() {
        HostView view = open();
        view.selectRows(HEAD, 0);
        // With end-date mode "0" and a 10-day shelf life, a production date of March 1 gives a due
        // date of March 11, and a due date of March 20 on row 1 is walked back to a production
        // date of March 10.
        view.setValue("proddate1", day("2024-03-01"), 0);
        assertEquals(day("2024-03-11"), rows(view, DETAIL).get(0).getDate("duedate1"));
        view.setValue("duedate1", day("2024-03-20"), 1);
        assertEquals(day("2024-03-10"), rows(view, DETAIL).get(1).getDate("proddate1"));

        // The end-date mode is switched to "2" in the store while the view stays open; the
        // following edits on row 1 are checked under it.
        DynamicObject info = load("bd_materialinventoryinfo")[0];
        info.set("calculationforenddate", "2");
        save(info);
        view.setValue("duedate1", null, 1);
        // Under mode "2" a due date of March 5, before the March 10 production date, is refused
        // with an error naming the 1-based row and the material, and the due date is left empty.
        view.setValue("duedate1", day("2024-03-05"), 1);
        assertTrue(hasMessage(view, "error: 第2行的物料“MAT1 name”到期日期“2024-03-05”小于生产日期“2024-03-10”"));
        assertNull(rows(view, DETAIL).get(1).getDate("duedate1"));
    }

    @Test
    public void warehouseChangeClearsLocationAndPickersAreFiltered() {
        // L1 is listed in WH1's location entry and WH1 belongs to the setUp org; L2 and WH2 are
        // linked to neither.
        DynamicObject location1 = base("bd_location", "L1");
        DynamicObject location2 = base("bd_location", "L2");
        DynamicObject warehouse = BusinessDataServiceHelper.newDynamicObject("bd_warehouse");
        warehouse.set("number", "WH1");
        warehouse.set("createorg", org.getPkValue());
        warehouse.getDynamicObjectCollection("entryentity").addNew().set("location", location1.getPkValue());
        save(warehouse);
        base("bd_warehouse", "WH2");
        HostView view = open();
        view.selectRows(HEAD, 0);
        // Setting the warehouse after a location clears the location, even though L2 was chosen
        // first.
        view.setValue("location1", location2.getPkValue(), 0);
        view.setValue("warehouse1", warehouse.getPkValue(), 0);
        assertNull(rows(view, DETAIL).get(0).get("location1"));

        // Each picker's list filters are run against the store to see what it would offer: only
        // WH1 among warehouses, and only WH1's L1 among locations.
        ListShowParameter picker = (ListShowParameter) view.openF7("warehouse1", 0).getFormShowParameter();
        DynamicObject[] warehouses = BusinessDataServiceHelper.load("bd_warehouse", "id",
                picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        assertEquals(1, warehouses.length);
        assertEquals(warehouse.getPkValue(), warehouses[0].getPkValue());
        picker = (ListShowParameter) view.openF7("location1", 0).getFormShowParameter();
        DynamicObject[] locations = BusinessDataServiceHelper.load("bd_location", "id",
                picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        assertEquals(1, locations.length);
        assertEquals(location1.getPkValue(), locations[0].getPkValue());
        // Row 1 has no warehouse, so its location picker is cancelled and the user is asked to set
        // one.
        BeforeF7SelectEvent noWarehouse = view.openF7("location1", 1);
        assertTrue(noWarehouse.isCancel());
        assertTrue(view.getMessages().contains("message: 请设置仓库"));
    }

    @Test
    public void supplierNodeRefreshAndEntryFilterNarrowTheBills() {
        HostView view = open();
        // Tree node ids are supplier pks as text; clicking supplier B keeps only D002, and refresh
        // brings back both bills.
        view.clickTreeNode("treeviewap", String.valueOf(supplierB.getPkValue()));
        assertEquals("D002", billnos(view));
        view.clickItem("barrefresh");
        assertEquals("D001,D002", billnos(view));

        // The entry filter opens pur_sendquery as a child; returning material A and closing it
        // reloads only bills holding that material, so D002 (material B only) drops out.
        view.clickItem("queryfilter");
        HostView filter = view.getLastChild();
        assertEquals("pur_sendquery", filter.getFormShowParameter().getFormId());
        Map<String, Object> values = new HashMap<>();
        values.put("material", materialA.getPkValue());
        filter.returnDataToParent(values);
        filter.close();
        assertEquals("D001", billnos(view));
    }

    @Test
    public void customFilterNarrowsTheFirstLoadOnly() {
        // The customfilter parameter maps a field to a value; it limits the load at open, but a
        // refresh loads without it.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pur_batchreceive");
        param.setCustomParam("customfilter", Collections.singletonMap("billno", "D002"));
        HostView view = FormHost.open(param);
        assertEquals("D002", billnos(view));
        view.clickItem("barrefresh");
        assertEquals("D001,D002", billnos(view));
    }

    @Test
    public void wholeBillIsRejectedWithAReasonOnlyWhenNothingWasReceived() {
        HostView view = open();
        // D001 already has 2 received, so rejecting it is refused and no reason form opens.
        view.selectRows(HEAD, 0);
        view.clickItem("rejected");
        assertTrue(view.getMessages().contains("message: 该发货单已收货或已入库，不允许拒收。"));
        assertNull(view.getLastChild());

        // D002 has nothing received: its reason form returns "damaged", the whole 8 dispatched is
        // stored as rejected with that reason, and D002 leaves the open list.
        view.selectRows(HEAD, 1);
        view.clickItem("rejected");
        HostView reason = view.getLastChild();
        assertEquals("pur_rejectreson", reason.getFormShowParameter().getFormId());
        reason.returnDataToParent("damaged");
        reason.close();
        DynamicObject entry = storedEntry(bill2, 0);
        assertEquals(0, new BigDecimal("8").compareTo(entry.getBigDecimal("rejectqty")));
        assertEquals("damaged", entry.getString("rejectreason"));
        assertTrue(view.getMessages().contains("message: 操作成功。"));
        assertEquals("D001", billnos(view));
    }

    @Test
    public void pushToReceiveCreatesTheReceiptAndWritesBackNumbersAndRejections() {
        HostView view = open();
        view.selectRows(HEAD, 0);
        // Both D001 rows are material A, which manages shelf life, and each gets a production date
        // before pushing.
        view.setValue("proddate1", day("2024-03-01"), 0);
        view.setValue("proddate1", day("2024-03-01"), 1);
        // Only the second row (3 left) is pushed: 2 received, 1 rejected.
        view.setValue("receiveqty1", BigDecimal.ZERO, 0);
        view.setValue("receiveqty1", new BigDecimal("2"), 1);
        view.setValue("newrejqty1", BigDecimal.ONE, 1);
        // A row with a rejected quantity but no reason stops the push with a message for that
        // 1-based row, before any form is shown.
        view.clickItem("baritemap1");
        assertTrue(hasMessage(view, "message: 请输入第2行不合格原因。"));
        assertEquals(0, view.getShownForms().size());

        view.setValue("rejreason1", "broken", 1);
        // With the reason set, the push opens the rule choice with source entity "order";
        // confirming creates one receipt holding only row 1, since row 0 receives 0.
        view.clickItem("baritemap1");
        assertEquals("order", view.getLastChild().getFormShowParameter().getCustomParams().get("sourceentity"));
        confirmRule(view);
        DynamicObject[] receipts = load("pur_receipt");
        assertEquals(1, receipts.length);
        assertEquals(1, receipts[0].getDynamicObjectCollection("materialentry").size());
        assertEquals("PCS", receipts[0].getString("materialentry.unit.number"));
        // Row 1 gets the receipt number and type, and its receive quantity reads 0, matching 5
        // dispatched minus 4 received minus 1 rejected.
        DynamicObject row = rows(view, DETAIL).get(1);
        assertEquals(receipts[0].getString("billno"), row.getString("tobillno1"));
        assertEquals("收货单", row.getString("tobilltype1"));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("receiveqty1")));
        // The written rejection is cleared from its own row, so it is not written twice.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("newrejqty1")));
        // The stored entry now has received 2 + 2 = 4 and rejected 1.
        DynamicObject entry = storedEntry(bill1, 1);
        assertEquals(0, new BigDecimal("4").compareTo(entry.getBigDecimal("sumreceiptqty")));
        assertEquals(0, BigDecimal.ONE.compareTo(entry.getBigDecimal("rejectqty")));
        assertTrue(view.getMessages().contains("success: 生成成功。"));
    }

    @Test
    public void pushToInboundCreatesTheInStock() {
        HostView view = open();
        // Head row 1 is D002 with 8 dispatched; 5 are pushed to inbound, and the stored entry's
        // inbound sum becomes 5.
        view.selectRows(HEAD, 1);
        view.setValue("receiveqty1", new BigDecimal("5"), 0);
        view.clickItem("bar_to_inware");
        confirmRule(view);
        DynamicObject[] instocks = load("pur_instock");
        assertEquals(1, instocks.length);
        assertEquals(instocks[0].getString("billno"), rows(view, DETAIL).get(0).getString("tobillno1"));
        assertEquals("入库单", rows(view, DETAIL).get(0).getString("tobilltype1"));
        assertEquals(0, new BigDecimal("5").compareTo(storedEntry(bill2, 0).getBigDecimal("suminstockqty")));
    }

    @Test
    public void rowsReceivedElsewhereMeanwhileAreNotPushed() {
        HostView view = open();
        // After the view has loaded, the store marks all 8 of D002's entry as received; the push
        // then finds nothing to send and shows no form.
        view.selectRows(HEAD, 1);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill2.getPkValue(), "pur_saloutstock");
        stored.getDynamicObjectCollection("materialentry").get(0).set("sumreceiptqty", new BigDecimal("8"));
        save(stored);
        view.clickItem("baritemap1");
        assertEquals(0, view.getShownForms().size());
    }

    @Test
    public void receiveServiceErrorsStayOnTheirRows() {
        HostView view = open();
        view.selectRows(HEAD, 0);
        view.setValue("proddate1", day("2024-03-01"), 0);
        view.setValue("proddate1", day("2024-03-01"), 1);
        // Row 0 asks for 6 while the view still counts 10 left.
        view.setValue("receiveqty1", new BigDecimal("6"), 0);
        // Meanwhile 8 of the first entry were received elsewhere: only 2 are left.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill1.getPkValue(), "pur_saloutstock");
        stored.getDynamicObjectCollection("materialentry").get(0).set("sumreceiptqty", new BigDecimal("8"));
        save(stored);
        // The service refuses row 0, whose reason cell gets the error and no target bill number,
        // while row 1 still gets a target bill; the form then reports the failure.
        view.clickItem("baritemap1");
        confirmRule(view);
        assertTrue(rows(view, DETAIL).get(0).getString("reason1").contains("over what is left"));
        assertNull(rows(view, DETAIL).get(0).getString("tobillno1"));
        assertTrue(rows(view, DETAIL).get(1).getString("tobillno1") != null);
        assertTrue(hasMessage(view, "message: 生成单据失败。"));
    }

    @Test
    public void payloadRowsOfOneOrderEntryAreSplitIntoRoundsUnderXk() {
        // An enabled XK API config is stored before the view opens.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("scm_apiconfig");
        config.set("number", "XK");
        config.set("enable", true);
        save(config);
        // The view's first plugin is the one under test, and its grouping method is called
        // directly.
        PurBatchReceiveEditPlugin plugin = (PurBatchReceiveEditPlugin) open().getPlugins().get(0);
        Map<String, Object> payload = new HashMap<>();
        // Three payload rows of source bill b1: two share entry e1 and one has e2.
        for (String[] row : new String[][]{{"11", "b1", "e1"}, {"12", "b1", "e1"}, {"13", "b1", "e2"}}) {
            Map<String, Object> data = new HashMap<>();
            data.put("srcBillId", row[1]);
            data.put("entryId", row[2]);
            payload.put(row[0], data);
        }
        // Result keys are the source bill id followed by a round number, and rows of one entry go
        // to different rounds: round 1 (b11) holds one e1 row and the e2 row, round 2 (b12) the
        // other e1 row.
        Map<String, Object> grouped = plugin.groupDataBySrcBillId(payload);
        assertEquals(2, ((List<?>) grouped.get("b11")).size());
        assertEquals(1, ((List<?>) grouped.get("b12")).size());
    }

    @Test
    public void cqModePushesThroughTheMultiSystemHandler() {
        // A default CQ joint channel of type self switches the form to its CQ buttons: the CQ
        // receipt item shows and the normal receipt push hides.
        DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("scm_jointchannel");
        channel.set("number", "CQ");
        channel.set("jointtype", "self");
        channel.set("isdefault", true);
        save(channel);
        // D003 takes order entry 3 and gives supplier B a second bill, so the head rows are D001,
        // D002, D003.
        dispatch("D003", supplierB, materialB, 4);
        HostView view = open();
        assertTrue(view.isVisible("bartocqreceipt"));
        assertFalse(view.isVisible("baritemap1"));
        view.selectRows(HEAD, 1);
        // Receiving 5 of D002's 8 through CQ creates one im_purreceivebill whose entry points back
        // to the dispatch entry through srcsysbillentryid and carries unit PCS; the new bill is
        // then opened, and the stored received sum is 5.
        view.setValue("receiveqty1", new BigDecimal("5"), 0);
        view.clickItem("bartocqreceipt");
        confirmRule(view);
        DynamicObject[] receipts = BusinessDataServiceHelper.load("im_purreceivebill", "id", new QFilter[0]);
        assertEquals(1, receipts.length);
        DynamicObject receiptRow = receipts[0].getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal("5").compareTo(receiptRow.getBigDecimal("qty")));
        assertEquals(storedEntry(bill2, 0).getPkValue(), receiptRow.get("srcsysbillentryid"));
        assertEquals("PCS", receiptRow.getString("unit.number"));
        HostView opened = view.getLastChild();
        assertEquals("im_purreceivebill", opened.getFormShowParameter().getFormId());
        assertEquals(receipts[0].getString("billno"), opened.getModel().getValue("billno"));
        assertEquals(0, new BigDecimal("5").compareTo(storedEntry(bill2, 0).getBigDecimal("sumreceiptqty")));
        // Pushing D002 and D003 to CQ inbound creates one im_purinbill per bill with different
        // numbers; D002's entry gets 3 in stock, the 8 dispatched minus the 5 already received.
        view.selectRows(HEAD, 1, 2);
        view.clickItem("bar_to_cq_instock");
        confirmRule(view);
        DynamicObject[] inBills = BusinessDataServiceHelper.load("im_purinbill", "id", new QFilter[0]);
        assertEquals(2, inBills.length);
        assertNotEquals(inBills[0].getString("billno"), inBills[1].getString("billno"));
        assertEquals(0, new BigDecimal("3").compareTo(storedEntry(bill2, 0).getBigDecimal("suminstockqty")));
    }

    /**
     * Writes the business type into the stored first entry of a dispatch bill, so a view opened
     * afterwards loads it.
     */
    private void setFirstEntryBusinessType(DynamicObject bill, DynamicObject businessType) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pur_saloutstock");
        stored.getDynamicObjectCollection("materialentry").get(0).set("businesstype", businessType.getPkValue());
        save(stored);
    }

    @Test
    public void goodsOrdersGoStraightToReceiptsAndNeverToInbound() {
        // A business type with isgoods set, placed on D002's only entry.
        DynamicObject goods = base("bd_biztype", "GOODS");
        goods.set("isgoods", true);
        save(goods);
        setFirstEntryBusinessType(bill2, goods);
        HostView view = open();
        view.selectRows(HEAD, 1);
        // Inbound is refused for goods rows; a receipt push still goes ahead, but its rule choice
        // uses source entity "pur_order" instead of "order".
        view.clickItem("bar_to_inware");
        assertTrue(view.getMessages().contains("message: 选中的行包含商品类采购，不支持生成入库单。"));
        view.setValue("receiveqty1", new BigDecimal("5"), 0);
        view.clickItem("baritemap1");
        assertEquals("pur_order", view.getLastChild().getFormShowParameter().getCustomParams().get("sourceentity"));
        confirmRule(view);
        DynamicObject[] receipts = load("pur_receipt");
        assertEquals(1, receipts.length);
        // The receipt row carries the 5 received and the dispatch entry's purchase order entry id;
        // the success message ends with the new receipt number.
        DynamicObject receiptRow = receipts[0].getDynamicObjectCollection("materialentry").get(0);
        assertEquals(0, new BigDecimal("5").compareTo(receiptRow.getBigDecimal("qty")));
        assertEquals(storedEntry(bill2, 0).get("poentryid"), receiptRow.get("poentryid"));
        assertTrue(hasMessage(view, "message: 生成收货单成功。\n采购收货单：" + receipts[0].getString("billno")));
    }

    @Test
    public void processOutsourcingRowsCannotBePushedWithOthers() {
        // Only D001's first entry gets the business type numbered 604001 and its second keeps
        // none, so the selection mixes kinds and inbound is refused before any form opens.
        DynamicObject outsourcing = base("bd_biztype", "604001");
        setFirstEntryBusinessType(bill1, outsourcing);
        HostView view = open();
        view.selectRows(HEAD, 0);
        view.clickItem("bar_to_inware");
        assertTrue(view.getMessages().contains("message: 工序委外订单和其他订单不能同时生成入库，请重新选择。"));
        assertEquals(0, view.getShownForms().size());
    }

    @Test
    public void linksReceiptListBatchFillChatAndClose() {
        // Supplier A is linked to partner BP1, which has an enabled admin supplier user.
        DynamicObject partner = base("bd_bizpartner", "BP1");
        supplierA.set("bizpartner", partner.getPkValue());
        save(supplierA);
        DynamicObject supUser = BusinessDataServiceHelper.newDynamicObject("pbd_supuser");
        supUser.set("bizpartner", partner.getPkValue());
        supUser.set("user", base("bos_user", "U1").getPkValue());
        supUser.set("isadmin", true);
        supUser.set("enable", true);
        save(supUser);
        DynamicObject location = base("bd_location", "L1");
        DynamicObject warehouse = base("bd_warehouse", "WH1");
        HostView view = open();
        view.selectRows(HEAD, 0);
        // Hyperlinks open the dispatch bill and the purchase order by pk, and goto_receive opens
        // the receipt list; shown forms accumulate in order, hence indexes 0, 1 and 2.
        view.clickHyperLink("billno", 0);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("pur_saloutstock", shown.getFormId());
        assertEquals(bill1.getPkValue(), shown.getPkId());
        view.clickHyperLink("pobillno1", 0);
        assertEquals(order.getPkValue(), ((BillShowParameter) view.getShownForms().get(1)).getPkId());
        view.clickItem("goto_receive");
        assertEquals("pur_receipt", ((ListShowParameter) view.getShownForms().get(2)).getBillFormId());

        // Batch filling the warehouse from row 0 also copies its location to row 1.
        view.setValue("warehouse1", warehouse.getPkValue(), 0);
        view.setValue("location1", location.getPkValue(), 0);
        view.batchFill(DETAIL, "warehouse1", 0);
        assertEquals(warehouse.getPkValue(), rows(view, DETAIL).get(1).getDynamicObject("warehouse1").getPkValue());
        assertEquals(location.getPkValue(), rows(view, DETAIL).get(1).getDynamicObject("location1").getPkValue());

        // The chat item sends a createAndChat client command.
        view.clickItem("wechat");
        assertEquals("createAndChat", view.getClientCommands().get(0)[0]);

        // Closing the form removes both quantity caches kept under the page id.
        view.closeForm();
        assertNull(AppCache.get("restOfReceiveQty").get(view.getPageId(), Map.class));
        assertNull(AppCache.get("originReceiveQty").get(view.getPageId(), Map.class));
    }

    @Test
    public void batchFillOfLotsSkipsMaterialsWithoutLotManagement() {
        // Row 0 gets WH1 and L1, and row 1 gets WH2 without a location.
        HostView view = open();
        view.selectRows(HEAD, 0, 1);
        DynamicObject warehouse = base("bd_warehouse", "WH2");
        view.setValue("warehouse1", base("bd_warehouse", "WH1").getPkValue(), 0);
        view.setValue("location1", base("bd_location", "L1").getPkValue(), 0);
        view.setValue("warehouse1", warehouse.getPkValue(), 1);
        view.setValue("lot1", "L-1", 0);
        // Batch filling the lot reaches row 1 (material A, lot managed) but skips row 2 (material
        // B), and leaves row 1's warehouse and empty location as they were.
        view.batchFill(DETAIL, "lot1", 0);
        assertEquals("L-1", rows(view, DETAIL).get(1).getString("lot1"));
        assertNull(rows(view, DETAIL).get(2).getString("lot1"));
        assertEquals(warehouse.getPkValue(), rows(view, DETAIL).get(1).getDynamicObject("warehouse1").getPkValue());
        assertNull(rows(view, DETAIL).get(1).get("location1"));
    }

    @Test
    public void openedFromAMallOrderKeepsOnlyThatOrdersEntries() {
        // Opened as from a mall order with one purchase order entry id, the form keeps only
        // dispatch entries linked to that entry, here the first D001 entry.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pur_batchreceive");
        param.setCustomParam("sourceBill", "mal_order");
        param.setCustomParam("purOrderEntryIds", Collections.singletonList(
                String.valueOf(order.getDynamicObjectCollection("materialentry").get(0).getPkValue())));
        HostView view = FormHost.open(param);
        assertEquals("D001", billnos(view));
        assertEquals(1, rows(view, ALL).size());
    }
}
