/*
 * Feeds a swipe-to-delete list of scan records. Each row shows a record's value and a trash
 * control whose tag holds the record id; tapping that control parses the id and passes it to the
 * ICanDeleteItem callback. getView inflates and wires a row the first time through generateView
 * and initialize, and for a recycled row only repoints its listeners to the new position through
 * updateConvertView. fillValues then binds data in both cases. The per-row swipe listeners share
 * the adapter's open-state fields: one openPosition in Single mode, or the openPositions set in
 * Multiple mode. onLayout reapplies that state so a reused row shows the open or closed state of
 * the position it now holds.
 */
package com.wellebex.scanninggmu;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.scanninggmu.candeleterefresh.Mode;
import com.wellebex.scanninggmu.candeleterefresh.SwipeBaseAdapter;
import com.wellebex.scanninggmu.candeleterefresh.SwipeBaseItem;
import com.wellebex.scanninggmu.candeleterefresh.SwipeLayoutOnListenerI;
import com.wellebex.scanninggmu.candeleterefresh.SwipeOnListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OtherOrCodeListAdapter extends SwipeBaseAdapter {
    final public static String TAG = OtherOrCodeListAdapter.class.getName();
    private Context mContext;
    private Activity mActivity;
    private Handler mHandler;
    private LayoutInflater mInflater;

    /**
     * Selects which open-state field is in use: Single keeps openPosition, Multiple keeps
     * openPositions, and setMode resets both.
     */
    public Mode mode = Mode.Single;
    public final int INVALID_POSITION = -1;
    /**
     * Position of the single open row in Single mode, or INVALID_POSITION (-1) when no row is
     * open.
     */
    protected int openPosition = INVALID_POSITION;
    protected Set<Integer> openPositions = new HashSet<Integer>();
    /**
     * Every swipe item wired by initialize, so closeAllExcept can reach rows other than the one
     * being opened; recycled rows stay in the set because they are the same view objects.
     */
    protected Set<SwipeBaseItem> mShownLayouts = new HashSet<SwipeBaseItem>();

    /**
     * Rows to show; setAdapters replaces this list object with the caller's list rather than
     * copying it.
     */
    private ArrayList<QRCodeResultActivity.ScanCodeCollect> mDataBeans = new ArrayList<QRCodeResultActivity.ScanCodeCollect>();

    public interface ICanDeleteItem {
        void deleteItemDo(int aliCode);
    }

    /**
     * Receives the record id on a delete tap; deleteItem calls it directly, so setCanDeleteItem
     * has to be called before any trash control can be tapped.
     */
    private ICanDeleteItem canDeleteItem;

    public ICanDeleteItem getCanDeleteItem() {
        return canDeleteItem;
    }

    public void setCanDeleteItem(ICanDeleteItem canDeleteItem) {
        this.canDeleteItem = canDeleteItem;
    }

    public OtherOrCodeListAdapter(Context context, Activity bActivity, Handler handler) {
        mContext = context;
        mActivity = bActivity;
        mHandler = handler;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Shared by the trash layout and the icon of every row; the record id comes from the tapped
     * view's tag set in fillValues, so one listener serves all rows.
     */
    private View.OnClickListener canDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String id = (String) v.getTag();
            // -1 marks a missing or unparsable id: an empty tag or a tag like "abc" keeps code at
            // -1 and shows the not-found toast, while the tag "42" leads to deleteItemDo(42).
            int code = -1;
            try {
                if (!TextUtils.isEmpty(id)) {
                    code = Integer.parseInt(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (code != -1) {
                deleteItem(code);
            } else {
                GmuUtils.showToast(v.getContext(), "当前记录不存在!");
            }
        }
    };

    /**
     * 删除该记录
     *
     * @param code
     */
    private void deleteItem(int code) {
        canDeleteItem.deleteItemDo(code);
    }

    @Override
    public int getCount() {
        return mDataBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataBeans.get(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rv = convertView;
        if (rv == null) {
            rv = generateView(position, parent);
            initialize(rv, position);
        } else {
            updateConvertView(convertView, position);
        }
        fillValues(position, rv);
        return rv;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View rv = mInflater.inflate(R.layout.scanninggum_qrcode_lv_item, parent, false);

        return rv;
    }

    @Override
    public void initialize(View target, int position) {
        // Both listeners carry this row's position and are kept in a ValueBox stored as a tag
        // under the swipe item's own id, which is how updateConvertView later finds and repoints
        // them.
        int resId = this.getSwipeLayoutResourceId(position);
        SwipeLayoutOnListener onLayoutListener = new SwipeLayoutOnListener(position);
        SwipeBaseItem s = (SwipeBaseItem) target.findViewById(resId);
        if (s == null) {
            throw new IllegalStateException("沒有找到当前操作的Item视图");
        } else {
            SwipeActionOnListener onSwipeListener = new SwipeActionOnListener(position);
            s.addSwipeListener(onSwipeListener);
            s.addOnLayoutListener(onLayoutListener);
            s.setTag(resId, new ValueBox(position, onSwipeListener, onLayoutListener));
            mShownLayouts.add(s);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.CanDeleteRefreshLvSwipeItem;
    }

    @Override
    public void updateConvertView(View convertView, int position) {
        int resId = this.getSwipeLayoutResourceId(position);
        // Relies on initialize having stored a ValueBox on this same swipe item when the view was
        // first created.
        SwipeBaseItem s = (SwipeBaseItem) convertView.findViewById(resId);
        if (s == null) {
            throw new IllegalStateException("沒有找到当前操作的Item视");
        } else {
            ValueBox vb = (ValueBox) s.getTag(resId);
            // Repoints both listeners so swipe and layout events from the reused view update the
            // open state of the new position, not the one it showed before.
            vb.onActionListener.setPosition(position);
            vb.onLayoutListener.setPosition(position);
            vb.position = position;
            LogUtils.d(TAG, "updateConvertView=" + position);
        }
    }

    @Override
    public void fillValues(int position, View convertView) {
        SwipeBaseItem ll = (SwipeBaseItem) convertView.findViewById(R.id.CanDeleteRefreshLvSwipeItem);
        LinearLayout ll2 = (LinearLayout) convertView.findViewById(R.id.CanDeleteRefreshLvSwipeItemTrashLL);
        ImageView bv = (ImageView) convertView.findViewById(R.id.CanDeleteRefreshLvSwipeItemTrashIv);
        TextView tv2 = (TextView) convertView.findViewById(R.id.OrCodeTv);
        // The same listener object is set on every bind, so rebinding a recycled row only changes
        // the tags below.
        ll2.setOnClickListener(canDeleteListener);
        bv.setOnClickListener(canDeleteListener);

        if (mDataBeans != null) {
            final QRCodeResultActivity.ScanCodeCollect qaci = mDataBeans.get(position);
            // Both tags carry the record's id string, which canDeleteListener parses back to an
            // int.
            ll2.setTag(qaci.id);
            bv.setTag(qaci.id);
            tv2.setText(qaci.value);
        }
    }

    @Override
    public List<Integer> getOpenItems() {
        // In Single mode the result always has one entry, which is -1 when no row is open; in
        // Multiple mode it is a copy of the set in no fixed order.
        return mode == Mode.Multiple ? new ArrayList(this.openPositions) : Arrays.asList(new Integer[]{Integer.valueOf(this.openPosition)});
    }

    @Override
    public Mode getMode() {
        return this.mode;
    }

    @Override
    public void setMode(Mode mode) {
        // Drops all open state and the tracked swipe items, so the new mode starts with nothing
        // recorded as open.
        this.mode = mode;
        this.openPositions.clear();
        mShownLayouts.clear();
        this.openPosition = INVALID_POSITION;
    }

    @Override
    public boolean isOpen(int position) {
        return mode == Mode.Multiple ? this.openPositions.contains(Integer.valueOf(position)) : this.openPosition == position;
    }

    /**
     * 关闭除指定条目外的所有条目
     */
    private void closeAllExcept(SwipeBaseItem layout) {
        // Compares by identity, so only the exact item passed in is skipped.
        Iterator<SwipeBaseItem> iter = mShownLayouts.iterator();
        SwipeBaseItem s = null;
        while (iter.hasNext()) {
            s = iter.next();
            if (s != layout) {
                s.close();
            }
        }
    }

    /**
     * Per-row holder for the listeners made in initialize, stored on the swipe item's tag so a
     * recycled view can be retargeted.
     */
    class ValueBox {
        SwipeActionOnListener onActionListener;
        SwipeLayoutOnListener onLayoutListener;
        int position;

        ValueBox(int p, SwipeActionOnListener oal, SwipeLayoutOnListener ll) {
            onActionListener = oal;
            onLayoutListener = ll;
            position = p;
        }
    }

    /**
     * Keeps the shared open state in step with one row's swipes; its position is changed by
     * updateConvertView when the view is reused.
     */
    class SwipeActionOnListener extends SwipeOnListener {
        private int position;

        SwipeActionOnListener(int position) {
            this.position = position;
        }

        @Override
        public void onClose(SwipeBaseItem layout) {
            if (mode == Mode.Multiple) {
                openPositions.remove(Integer.valueOf(this.position));
            } else {
                openPosition = INVALID_POSITION;
            }
        }

        @Override
        public void onStartOpen(SwipeBaseItem layout) {
            // Single mode closes the other tracked rows as soon as a swipe starts, and again in
            // onOpen once it completes.
            if (mode == Mode.Single) {
                closeAllExcept(layout);
            }
        }

        @Override
        public void onOpen(SwipeBaseItem layout) {
            if (mode == Mode.Multiple) {
                openPositions.add(Integer.valueOf(this.position));
            } else {
                // Example: with row 3 open, opening row 5 closes row 3 and sets openPosition to 5.
                closeAllExcept(layout);
                openPosition = this.position;
            }
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    class SwipeLayoutOnListener implements SwipeLayoutOnListenerI {
        private int position;

        SwipeLayoutOnListener(int position) {
            this.position = position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onLayout(SwipeBaseItem v) {
            // Restores the stored state for the position the view now shows, so a view recycled
            // from open row 2 to a row that is not open is closed again.
            if (isOpen(this.position)) {
                v.open(false, false);
            } else {
                v.close(false, false);
            }
        }
    }

    public void setAdapters(ArrayList<QRCodeResultActivity.ScanCodeCollect> aciList) {
        // Only swaps the list reference; no change notification is sent from here.
        mDataBeans = aciList;

    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not record ids; the delete path reads the record id from the
        // view tag instead.
        return position;
    }
}
