/*
 * Shows the saved scan history from the local database in a swipe-to-delete list. Each onResume,
 * and each successful delete, reloads all rows through loadDatas, which builds a fresh
 * OtherOrCodeListAdapter, hooks up the delete callback and decides whether paging by pull is
 * enabled. Tapping a row opens QRCodeResultActivity with that record's value and label. A delete
 * tap travels from the adapter through IcandeleteInter to deleteItem, then to the database, and
 * ends in a reload. Pulling moves mSplitePages and, when going forward, replaces the adapter's
 * rows with a slice of mScanHis of mPageCount records.
 */
package com.wellebex.scanninggmu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.scanninggmu.candeleterefresh.QwCanDeleteRefreshListView;

import java.util.ArrayList;

public class QRCodeHistoryActivity extends PageBaseActivity {

    final public static String TAG = QRCodeHistoryActivity.class.getName();
    private OtherOrCodeListAdapter mOrCodeListAdapter;
    private TextView mEmptyTV;

    private Activity mThisActivity;
    /**
     * 1-based page number moved by the pull handlers; loadDatas leaves it unchanged.
     */
    private int mSplitePages = 1; // 记录总查看页数
    /**
     * Page size, and also the record count that must be exceeded before pulling is enabled.
     */
    private int mPageCount = 10;

    private QwCanDeleteRefreshListView mCanDeleteRefreshLv;
    /**
     * Full history from the last reload; page slices are cut from it.
     */
    private ArrayList<QRCodeResultActivity.ScanCodeCollect> mScanHis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup content) {
        View.inflate(context, R.layout.scanninggmu_qr_code_index_activity, mLayout.getContent());
    }

    @Override
    public void onInitPage() {
        getHeader().setTitle("扫描历史");
        mThisActivity = this;
        listviewInit();
    }

    private void listviewInit() {
        mEmptyTV = (TextView) findViewById(R.id.empty);
        mCanDeleteRefreshLv = (QwCanDeleteRefreshListView) findViewById(R.id.refresh_list);
        mCanDeleteRefreshLv.setEmptyView(mEmptyTV);
        int defaultColor = mGmuConfig.getStyleColor("seperatorLineColor");
        int selectColor = mGmuConfig.getStyleColor("tableCellHighlightedColor");
        ColorDrawable divider = new ColorDrawable(defaultColor);
        mCanDeleteRefreshLv.setDivider(divider);
        mCanDeleteRefreshLv.setDividerHeight(GmuUtils.dip2px(getApplicationContext(), 1)); // 分隔线
        mCanDeleteRefreshLv.setSelector(divider);
        mCanDeleteRefreshLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View comp, int position, long id) {
                // The adapter index is one less than the list position, so list position 1 maps to
                // the first record.
                Object obj = mOrCodeListAdapter.getItem(position - 1);
                if (obj instanceof QRCodeResultActivity.ScanCodeCollect) {
                    QRCodeResultActivity.ScanCodeCollect qaci = (QRCodeResultActivity.ScanCodeCollect) obj;
                    Intent intent = new Intent();
                    intent.putExtra("goto_page", TAG);
                    intent.putExtra("scan_bar_code_result", qaci.value);
                    intent.putExtra("scan_bar_code_label", qaci.lable);
                    intent.setClass(QRCodeHistoryActivity.this, QRCodeResultActivity.class);
                    mThisActivity.startActivity(intent);
                }
            }
        });
        mCanDeleteRefreshLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                // Returning true consumes the long press, so it does nothing and no click follows
                // it.
                return true;
            }
        });
    }

    /**
     * 判断是否还有更多的数据
     */
    public boolean getMore() {
        // True only when the count is non-zero and a whole number of pages: 20 or 30 give true,
        // while 15 or 0 give false. The count is whatever the adapter holds: the full history
        // after a reload, or one page after turnDownPage.
        boolean isHasMore = false;
        int qacSize = 0;
        if (mOrCodeListAdapter != null) {
            qacSize = mOrCodeListAdapter.getCount();
        }
        if (qacSize != 0 && qacSize % mPageCount == 0) {
            isHasMore = true;
        }

        return isHasMore;
    }

    /***
     * 删除单个item数据
     *
     * @param code
     */
    private void deleteItem(int code) {
        // On success the whole list is rebuilt rather than one row being removed; on failure
        // nothing on screen changes.
        if (ScanningGMUActivity.DBHelper.getInstance(this).deleteData(code)) { // 删除成功则重新加载
            GmuUtils.showToast(getApplication(), "删除成功!");
            loadDatas();
        }
    }

    private void turnDownPage(int spn) {
        int aspSize = 0;
        if (mOrCodeListAdapter != null) {
            aspSize = mOrCodeListAdapter.getCount();
        }
        ArrayList<QRCodeResultActivity.ScanCodeCollect> aspList = new ArrayList<QRCodeResultActivity.ScanCodeCollect>();
        // With no history the adapter is given an empty list.
        if (mScanHis != null && mScanHis.size() > 0) {

            // The slice starts at mPageCount * (spn - 1). With a page size of 10, page 2 starts at
            // index 10. A start past the history size gives an empty page.
            if (mPageCount * (spn - 1) < mScanHis.size()) {
                // Example: with 25 records, page 3 gives subList(20, 25); copying it keeps the
                // page independent of mScanHis.
                aspList = new ArrayList<QRCodeResultActivity.ScanCodeCollect>(mScanHis.subList(mPageCount * (spn - 1), Math.min(mPageCount * spn, mScanHis.size())));
            } else {
                aspList = new ArrayList<QRCodeResultActivity.ScanCodeCollect>();
            }
        }
        // The adapter now holds only this page, so getCount and getMore work on the page rather
        // than on the whole history.
        mOrCodeListAdapter.setAdapters(aspList);
    }

    private void turnUpPage(int spn) {
        int aspSize = 0;
        if (mOrCodeListAdapter != null) {
            aspSize = mOrCodeListAdapter.getCount();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadDatas();
    }

    private void loadDatas() {
        // The cursor is walked from first to last and closed before the list is handed to the
        // adapter.
        Cursor cusor = ScanningGMUActivity.DBHelper.getInstance(this).fetchAllData();
        // A new adapter is made on each load, so the previous one is dropped together with its
        // open-swipe state.
        mOrCodeListAdapter = new OtherOrCodeListAdapter(this, this, null);
        if (cusor != null) {
            ArrayList<QRCodeResultActivity.ScanCodeCollect> qrCollectList = new ArrayList<QRCodeResultActivity.ScanCodeCollect>();
            cusor.moveToFirst();
            while (!cusor.isAfterLast()) {
                String qrCode = cusor.getString(cusor.getColumnIndex("value"));
                String code = cusor.getString(cusor.getColumnIndex("_id"));
                String qrLabel = cusor.getString(cusor.getColumnIndex("qr_label"));
                QRCodeResultActivity.ScanCodeCollect qaci = new QRCodeResultActivity.ScanCodeCollect();
                // An empty column leaves the matching field unset.
                if (!TextUtils.isEmpty(qrCode)) {
                    qaci.value = qrCode;
                }
                if (!TextUtils.isEmpty(code)) {
                    qaci.id = code;
                }
                if (!TextUtils.isEmpty(qrLabel)) {
                    qaci.lable = qrLabel;
                }
                qrCollectList.add(qaci);
                cusor.moveToNext();
            }
            cusor.close();

            mOrCodeListAdapter.setAdapters(qrCollectList);
            mOrCodeListAdapter.setCanDeleteItem(IcandeleteInter);
            // mScanHis is replaced only when a cursor came back; otherwise the previous history is
            // kept.
            mScanHis = qrCollectList;
        }
        mCanDeleteRefreshLv.setAdapter(mOrCodeListAdapter);

        // Paging is turned on only for more than mPageCount records, for example 11 or more with a
        // page size of 10; otherwise both pulls are switched off.
        if (mScanHis != null && mScanHis.size() > 0 && mScanHis.size() > mPageCount) {
            mCanDeleteRefreshLv.setPullLoadEnable(true);
            mCanDeleteRefreshLv.setCanDeleteRefreshListViewPullI(pullUpDownRefresh);
            mEmptyTV.setVisibility(View.GONE);
        } else {
            mCanDeleteRefreshLv.setPullRefreshEnable(false);
            mCanDeleteRefreshLv.setPullLoadEnable(false);
        }
    }

    /**
     * 单个item的删除回调
     */
    private OtherOrCodeListAdapter.ICanDeleteItem IcandeleteInter = new OtherOrCodeListAdapter.ICanDeleteItem() {

        @Override
        public void deleteItemDo(int aliCode) {
            deleteItem(aliCode);
        }
    };
    /**
     * 上拉下拉刷新数据记录 按下一页上一页方式，执行请求
     */
    private QwCanDeleteRefreshListView.CanDeleteRefreshListViewPullI pullUpDownRefresh = new QwCanDeleteRefreshListView.CanDeleteRefreshListViewPullI() {

        // Pulling up goes back a page: when fewer than a full page is shown, both indicators stop;
        // otherwise the page number drops by one, never below 1, and the footer shows the new
        // number.
        @Override
        public void pullUpRefreshData() {
            int aspSize = 0;
            if (mOrCodeListAdapter != null) {
                aspSize = mOrCodeListAdapter.getCount();
            }
            if (aspSize == 0 || aspSize < mPageCount) {
                mCanDeleteRefreshLv.stopRefresh();
                mCanDeleteRefreshLv.stopLoadMore();
                return;
            } else {
                mCanDeleteRefreshLv.stopRefresh();
                if (mSplitePages > 1) {
                    mSplitePages--;
                    mCanDeleteRefreshLv.setFooterShowTxt("查看第" + mSplitePages + "页数据");
                    turnUpPage(mSplitePages);
                }
            }
        }

        // Pulling down moves forward. With 30 records the adapter holds 30, getMore is true,
        // mSplitePages becomes 2 and records 10 to 19 are shown. With 25 records getMore is false
        // and only the refresh indicator stops.
        @Override
        public void pullDownRefreshData() {
            int aspSize = 0;
            if (mOrCodeListAdapter != null) {
                aspSize = mOrCodeListAdapter.getCount();
            }
            if (aspSize == 0 || aspSize < mPageCount) {
                mCanDeleteRefreshLv.stopRefresh();
                return;
            } else {
                mCanDeleteRefreshLv.stopLoadMore();
                if (getMore()) {
                    mSplitePages++;
                    mCanDeleteRefreshLv.setFooterShowTxt("查看第" + mSplitePages + "页数据");
                    turnDownPage(mSplitePages);
                } else {
                    mCanDeleteRefreshLv.stopRefresh();
                }
            }

        }
    };
}
