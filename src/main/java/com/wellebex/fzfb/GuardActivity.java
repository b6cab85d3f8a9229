package com.wellebex.fzfb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.com.jrj.easyrich.R;

import com.wellebex.base.BaseActivity;
import com.wellebex.common.Values;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.gmubase.manager.GmuManager;

import java.util.ArrayList;
import java.util.List;

public class GuardActivity extends BaseActivity implements
		View.OnClickListener {
	private Button startBtn;
	private ViewPager vp;
	private ImageView[] dots;
	private int currentIndex;
	private static int[] pics;
	private List<View> views;
	private GuideViewPagerAdapter adapter;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		sp = this.getSharedPreferences("config", MODE_PRIVATE);

			// 绑定控件
			startBtn = (Button) findViewById(R.id.btn_enter);
			// The String tag lets the shared onClick tell this button apart from the dots, whose
			// tags are Integer page indexes.
			startBtn.setTag("enter");
			startBtn.setOnClickListener(this);

			// 初始化引导图片列表
			initDots();

			views = new ArrayList<View>();
			WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			for (int i = 0; i < pics.length; i++) {
				ImageView iv = new ImageView(this);
				
				// Screens wider than 1440 px show each image centred at its own size. Narrower
				// ones, say 1080 px, stretch it to fill both axes with FIT_XY.
				if (width > 1440) {
					iv.setScaleType(ImageView.ScaleType.CENTER);
				} else {
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			
				iv.setImageBitmap(GeneralUtil.readBitMap(this, pics[i]));

				views.add(iv);

				// Only the last page gets a tap listener, so tapping it ends the guide the same
				// way the enter button does.
				if(i == pics.length - 1) {
					((ImageView) views.get(i)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sp.edit().putBoolean("isFirst", false).commit();
							String version = GeneralUtil.getSysVersion(GuardActivity.this);
							sp.edit().putString("version", version).commit();
							enterMainActivity();
						}
					});
				}
			}
			vp = (ViewPager) findViewById(R.id.vp_guide);
			adapter = new GuideViewPagerAdapter(views);
			vp.setAdapter(adapter);
			vp.setOnPageChangeListener(new PageChangeListener());

			if (Values.LAMENT_ENABLE) {
				//设置灰化
				Paint paint = new Paint();
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				paint.setColorFilter(filter);
				//给当前窗口设置参数
				getWindow().getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, paint);
			}
	}

	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		List<Integer> list = new ArrayList<>();
		// Probes guide_1, guide_2 and so on until a name resolves to 0. With guide_1 to guide_3
		// present, the loop stops at i=4 and pics gets 3 entries. A gap in the numbering ends the
		// scan, so any later images are not shown.
		for (int i = 1;true;i++) {
			int resID=GeneralUtil.getResid("guide_"+i,this);
			if(resID==0){
				break;
			}else{
				list.add(resID);
			}
		}
		pics = new int[list.size()];
		dots = new ImageView[pics.length];
		for (int i = 0; i < list.size(); i++) {
			pics[i] = list.get(i);
		}
		dots = new ImageView[pics.length];
		
		// Each dot is 30x30 px with 10 px padding and starts disabled; the enabled state marks the
		// current page. INVISIBLE dots keep their space in the row but are not drawn.
		for (int i = 0; i < pics.length; i++) {
			ImageView iv = new ImageView(this);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(30, 30);
			iv.setLayoutParams(lp);
			iv.setPadding(10, 10, 10, 10);
			iv.setImageResource(R.drawable.dot_selector);
			iv.setVisibility(View.INVISIBLE);
			ll.addView(iv);

			dots[i] = iv;
			dots[i].setEnabled(false);
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);
		}
		
		currentIndex = 0;
		// With no guide drawables the array is empty, and this guard keeps index 0 from being
		// read.
		if (dots != null && dots.length > 0 && dots[currentIndex] != null) {
			dots[currentIndex].setEnabled(true);
		}

	}

	private void setCurView(int position) {
		if (position < 0 || position >= pics.length) {
			return;
		}
		vp.setCurrentItem(position);
	}

	private void setCurDot(int positon) {
		// Returning when the position is already current matters: otherwise the next two lines
		// would enable and then disable the same dot, leaving none enabled.
		if (positon < 0 || positon >= pics.length || currentIndex == positon) {
			return;
		}
		dots[positon].setEnabled(true);
		dots[currentIndex].setEnabled(false);

		currentIndex = positon;
	}

	/**
	 * Serves the prebuilt page views. Each view is its own page key, so isViewFromObject is an
	 * identity test, and views are added to and removed from the pager rather than recreated.
	 */
	class GuideViewPagerAdapter extends PagerAdapter {
        private List<View> views;

        public GuideViewPagerAdapter(List<View> views) {
            this.views = views;
        }

		//返回视图的数量
        @Override
        public int getCount() {
            if (views != null) {
                return views.size();
            } else {
                return 0;
            }
        }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        ViewPager pViewPager = ((ViewPager) container);
	        pViewPager.removeView(views.get(position));
	    }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.addView(views.get(position), 0);
	        return views.get(position);
        }
    }

	//滚动事件的回调监听
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Set false when a drag starts and true on settling or on any idle state, so at idle it is
		 * false only when a drag ended without settling.
		 */
		boolean isScrolled;

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case 1:// 手势滑动
				isScrolled = false;
				break;
			case 2:// 界面切换
				isScrolled = true;
				break;
			case 0:// 滑动结束
				// ViewPager reports 1 while dragging, 2 while settling and 0 when idle. Dragging
				// past the end on the last page cannot move it, so the states go 1 then 0 with no
				// 2. For example, a left swipe on page 3 of 3 ends the guide.
				if (vp.getCurrentItem() == vp.getAdapter().getCount() - 1
						&& !isScrolled) {
					sp.edit().putBoolean("isFirst", false).commit();
					String version = GeneralUtil.getSysVersion(GuardActivity.this);
					sp.edit().putString("version", version).commit();
					enterMainActivity();
				}
				if (vp.getCurrentItem() == 0 && !isScrolled) {
				}
				isScrolled = true;

				break;
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			if(position == (pics.length - 1)){
				startBtn.setEnabled(true);
			}else{
				startBtn.setEnabled(false);
			}
			setCurDot(position);
		}

	}

	@Override
	public void onClick(View v) {
		if("enter".equals(v.getTag())){
			sp.edit().putBoolean("isFirst", false).commit();
			String version = GeneralUtil.getSysVersion(GuardActivity.this);
			sp.edit().putString("version", version).commit();
			enterMainActivity();
			return;
		}
		// Any other clicked view is a dot, whose tag is its page index; the pager moves there and
		// the dot highlight follows.
		int position = (Integer) v.getTag();
		setCurView(position);
		setCurDot(position);
	}

    /**
     * 打开主页面并关闭引导页
     */
    private void enterMainActivity() {
		GmuManager.getInstance().openGmu(GuardActivity.this, "gmu://main",
				null, null);
        // Finishing after opening the main page keeps back from returning to the guide.
        finish();
    }

}
