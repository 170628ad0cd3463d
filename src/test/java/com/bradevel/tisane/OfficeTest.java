/*
 * Covers the office screens reached from the main menu: abnormal tips with their detail lists,
 * process tips with swipe-to-delete, the workload count by period, and label printing. Each test
 * logs in as 1001, opens an entry by its label, and waits for the list adapter or a message,
 * because the data comes from the backend after the screen opens. Some tests clear a backend
 * table, then reopen or reload the screen to reach its empty state.
 */
package com.bradevel.tisane;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.AbnormalTipsActivity;
import com.bradevel.tisane.view.AbnormalTipsDetailActivity;
import com.bradevel.tisane.view.JobCountActivity;
import com.bradevel.tisane.view.LabelPrintActivity;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.TipsActivity;
import com.bradevel.tisane.widget.MyScrollView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OfficeTest extends PatrolTestBase {

    /**
     * Reads the TextView with the given id inside a row view; calls that pass an activity go to
     * the inherited text helper instead.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The abnormal list shows four types, the first with its count and a red background. Tapping a
     * type opens a detail screen whose layout depends on the type, and an empty exception table
     * shows the empty tip.
     */
    @Test
    public void abnormalTipsShowCountsAndDetails() {
        MainActivity main = login("1001");
        AbnormalTipsActivity tips = openMenu(main, "异常提醒", AbnormalTipsActivity.class);
        ListView list = tips.findViewById(R.id.abnormal_listview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        View kicked = row(list, 0);
        assertEquals("检查区踢出", text(kicked, R.id.exceptionName));
        assertEquals("2个", text(kicked, R.id.abnormalNum));
        assertEquals(Color.RED, ((ColorDrawable) kicked.findViewById(R.id.abnormalItem).getBackground()).getColor());

        // type 11: two buckets under the "检查区踢出" header
        list.performItemClick(kicked, 0, 0);
        AbnormalTipsDetailActivity detail = nextOf(AbnormalTipsDetailActivity.class);
        assertEquals("检查区踢出", text(detail, R.id.hidden));
        ListView rows = detail.findViewById(R.id.detail_listView);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("B602号", text(row(rows, 1), R.id.item1));

        // type 14: a header per soaking area, then its buckets
        list.performItemClick(row(list, 2), 2, 2);
        AbnormalTipsDetailActivity grouped = nextOf(AbnormalTipsDetailActivity.class);
        // The grouped layout hides the single header used by type 11, since each soaking area gets
        // its own header row.
        assertEquals(View.GONE, grouped.findViewById(R.id.hiddenWrap).getVisibility());
        ListView groups = grouped.findViewById(R.id.detail_listView);
        assertEquals(4, groups.getAdapter().getCount());
        assertEquals("浸泡区1", text(row(groups, 0), R.id.detailName));
        View bucket = row(groups, 1);
        assertEquals("B603号", text(bucket, R.id.bucketCode));
        assertEquals("超时45分钟", text(bucket, R.id.finishTime));
        assertEquals("开始浸泡:12-18 07:30", text(bucket, R.id.exceptionTime));

        // with no exceptions the empty tip shows
        backend.table("exceptions").clear();
        // The screen is opened anew after clearing so that it loads the empty table.
        AbnormalTipsActivity empty = openMenu(main, "异常提醒", AbnormalTipsActivity.class);
        waitFor(() -> empty.findViewById(R.id.empty_tips).getVisibility() == View.VISIBLE);
    }

    /**
     * The process tips list two notices. Deleting one from a swiped row calls TP108 and removes it
     * both here and on the backend, and deleting the last one finishes the screen.
     */
    @Test
    public void tipsSwipeAndDelete() {
        MainActivity main = login("1001");
        TipsActivity tips = openMenu(main, "工序提示", TipsActivity.class);
        ListView list = tips.findViewById(R.id.tips_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("浸泡完成", text(first, R.id.shipping_state_name));
        // The first row hides its device line, while the second row shows device M602.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.device_line).getVisibility());
        assertEquals("M602", text(row(list, 1), R.id.device_code));

        // a swipe past half the delete button opens the row fully
        int width = app.getResources().getDisplayMetrics().widthPixels;
        first.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        first.layout(0, 0, width, first.getMeasuredHeight());
        MyScrollView swipe = first.findViewById(R.id.swipe);
        int deleteWidth = first.findViewById(R.id.delete).getWidth();
        // The drag goes left by three quarters of the delete width, for example 60 px for an 80 px
        // button. That passes the halfway point, so on release the scroller settles at the full
        // delete width.
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200 - deleteWidth * 3 / 4, 10, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200 - deleteWidth * 3 / 4, 10, 0));
        assertEquals(deleteWidth, swipe.getmScroller().getFinalX());

        first.findViewById(R.id.delete).performClick();
        // settle() after the TP108 call lets its reply refresh the list before the count is
        // checked.
        waitFor(() -> backend.calls.contains("TP108"));
        settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, backend.rows("processNotices", "employeeId", 1).size());
        // Deleting the remaining notice empties the backend's list for employee 1 and finishes the
        // screen.
        row(list, 0).findViewById(R.id.delete).performClick();
        waitFor(tips::isFinishing);
        settle();
        assertTrue(backend.rows("processNotices", "employeeId", 1).isEmpty());
    }

    /**
     * Period 0 lists one workload entry and period 1 lists two, the second with 2 recipes and a
     * quantity of 12. Clearing recipeScans and going back to period 0 shows the empty text and
     * hides the list.
     */
    @Test
    public void jobCountShowsTheWorkloadByPeriod() {
        MainActivity main = login("1001");
        JobCountActivity count = openMenu(main, "工作量统计", JobCountActivity.class);
        ListView list = count.findViewById(R.id.job_list);
        // idle(100) lets pending work run before the adapter is polled.
        idle(100);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("复核", text(row(list, 0), R.id.operateTypeName));

        ((Spinner) count.findViewById(R.id.job_spinner)).setSelection(1);
        idle(100);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View dispensed = row(list, 1);
        assertEquals("配药巡查", text(dispensed, R.id.operateTypeName));
        assertEquals("2", text(dispensed, R.id.countRecipe));
        assertEquals("12", text(dispensed, R.id.sumquantity));

        backend.table("recipeScans").clear();
        ((Spinner) count.findViewById(R.id.job_spinner)).setSelection(0);
        idle(100);
        waitFor(() -> count.findViewById(R.id.empty_tips).getVisibility() == View.VISIBLE);
        assertEquals("今天暂无工作量", text(count, R.id.empty_tips));
        assertEquals(View.GONE, list.getVisibility());
    }

    /**
     * An unknown recipe is reported, and R601 loads with 14 labels by default. Printing is refused
     * with no printer chosen or a zero count, and 3 copies go out through TP214 with the print job
     * marked done. In waybill mode R602 prints a single bill, and its special usage asks for the
     * matching printer.
     */
    @Test
    public void labelPrintPrintsOnTheChosenPrinter() {
        MainActivity main = login("1001");
        LabelPrintActivity print = openMenu(main, "标签打印", LabelPrintActivity.class);
        EditText rc = print.findViewById(R.id.recipeEdit);
        Spinner printers = print.findViewById(R.id.spinner);
        enter(rc, "R699");
        waitFor(() -> "处方不存在：R699".equals(lastMessage()));

        // R601's labels: 14 by default, 3 asked for
        enter(rc, "R601");
        waitFor(() -> "R601".equals(text(print, R.id.recipeCode)));
        assertEquals("14", text(print, R.id.printEditNum));
        assertEquals(View.VISIBLE, print.findViewById(R.id.printer_selector).getVisibility());
        assertEquals(4, printers.getAdapter().getCount());
        print.findViewById(R.id.printbutton).performClick();
        // With the default spinner selection the print is refused as having no printer.
        assertEquals("未选择打印机！", lastMessage());
        printers.setSelection(2);
        ((EditText) print.findViewById(R.id.printEditNum)).setText("0");
        print.findViewById(R.id.printbutton).performClick();
        assertEquals("打印数量必须大于0", lastMessage());
        ((EditText) print.findViewById(R.id.printEditNum)).setText("3");
        print.findViewById(R.id.printbutton).performClick();
        waitFor(() -> backend.calls.contains("TP214"));
        // Each printed batch is one JSONArray with an entry per label, so 3 copies give three
        // recipeTag entries.
        JSONArray job = backend.printed.get(0);
        assertEquals(3, job.size());
        assertEquals("recipeTag", job.getJSONObject(0).getString("type"));
        JSONObject printed = (JSONObject) backend.table("printJobs").get(0);
        assertTrue(printed.getBooleanValue("done"));

        // R602's waybill: one copy, and its take type asks for the matching printer
        ((Spinner) print.findViewById(R.id.printType)).setSelection(1);
        idle(100);
        waitFor(() -> "1 张".equals(text(print, R.id.print_count_info)));
        enter(rc, "R602");
        waitFor(() -> "急煎".equals(text(print, R.id.specialUsage)));
        // R602's special usage brings a prompt for the matching printer; it prints once printer 1
        // is selected.
        assertEquals("急煎处方\n请选择急煎打印机", lastMessage());
        printers.setSelection(1);
        print.findViewById(R.id.printbutton).performClick();
        waitFor(() -> backend.printed.size() == 2);
        assertEquals(1, backend.printed.get(1).size());
        assertEquals("bill", backend.printed.get(1).getJSONObject(0).getString("type"));
    }

    /**
     * The printer picked for R601 is remembered after leaving through the back image: a new
     * label-print screen selects position 2 again once R601 is entered.
     */
    @Test
    public void labelPrintRemembersThePrinter() {
        MainActivity main = login("1001");
        LabelPrintActivity print = openMenu(main, "标签打印", LabelPrintActivity.class);
        enter(print.findViewById(R.id.recipeEdit), "R601");
        waitFor(() -> "R601".equals(text(print, R.id.recipeCode)));
        ((Spinner) print.findViewById(R.id.spinner)).setSelection(2);
        idle(100);
        print.findViewById(R.id.backImage).performClick();

        LabelPrintActivity again = openMenu(main, "标签打印", LabelPrintActivity.class);
        idle(100);
        enter(again.findViewById(R.id.recipeEdit), "R601");
        waitFor(() -> "R601".equals(text(again, R.id.recipeCode)));
        idle(100);
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinner)).getSelectedItemPosition());
    }
}
