package com.wellebex.fzfb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.com.jrj.easyrich.R;

import com.bumptech.glide.Glide;
import com.wellebex.base.BaseActivity;
import com.wellebex.bean.GuardImageBean;
import com.wellebex.bean.GuidPageBean;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.gmubase.manager.GmuManager;

import java.util.ArrayList;
import java.util.List;

public class GuardNetActivity extends BaseActivity implements
		View.OnClickListener {
	private Button startBtn;
	private ViewPager vp;
	private ImageView[] dots;
	private int currentIndex;
	private List<View> views;
	private GuideViewPagerAdapter adapter;
	private GuardImageBean mGuardImageBean;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		Intent intent = getIntent();
		mGuardImageBean = (GuardImageBean)intent.getSerializableExtra("images");
		sp = this.getSharedPreferences("config", MODE_PRIVATE);

		// 绑定控件
		startBtn = (Button) findViewById(R.id.btn_enter);
		startBtn.setTag("enter");
		startBtn.setOnClickListener(this);

		// 初始化引导图片列表
		initDots();
		initImages();
	}

	private void initImages() {
		views = new ArrayList<View>();
		for (int i = 0; i < mGuardImageBean.getGuidPageBeanList().size(); i++) {
			ImageView iv = new ImageView(this);
			// Each page starts as an empty white ImageView stretched with FIT_XY; the picture
			// arrives later from Glide.
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setBackgroundColor(Color.WHITE);
			views.add(iv);
		}

		vp = (ViewPager) findViewById(R.id.vp_guide);
		adapter = new GuideViewPagerAdapter(views);
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new PageChangeListener());

		// Loads start after the adapter is set and complete asynchronously, so a page can show
		// blank white until its image arrives. The URL is advertpath and img_filename joined with
		// no separator added, so advertpath A and file F give exactly A+F.
		for(int i = 0;i < views.size();i++ ){
			String url = mGuardImageBean.getAdvertpath() + ((GuidPageBean) mGuardImageBean.getGuidPageBeanList().get(i)).getImg_filename();
			Glide.with(this).load(url).into((ImageView)views.get(i));
			if(i == views.size() - 1) {
				views.get(i).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sp.edit().putBoolean("isFirst", false).commit();
						String version = GeneralUtil.getSysVersion(GuardNetActivity.this);
						sp.edit().putString("version", version).commit();
						enterMainActivity();
					}
				});
			}
		}
	}

	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		// One dot per entry in the bean's page list. The first is enabled as the current page; all
		// start invisible.
		dots = new ImageView[mGuardImageBean.getGuidPageBeanList().size()];
		for (int i = 0; i < mGuardImageBean.getGuidPageBeanList().size(); i++) {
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
		if (dots[currentIndex] != null) {
			dots[currentIndex].setEnabled(true);
		}

	}

	private void setCurView(int position) {
		// Missing page data or an out-of-range index leaves the pager where it is.
		if(mGuardImageBean == null || mGuardImageBean.getGuidPageBeanList() == null){
			return;
		}
		if (position < 0 || position >= mGuardImageBean.getGuidPageBeanList().size()) {
			return;
		}
		vp.setCurrentItem(position);
	}

	private void setCurDot(int positon) {
		// Skips a repeat of the current position so the current dot is not enabled and then
		// disabled in the same call.
		if ((positon < 0 || positon >= mGuardImageBean.getGuidPageBeanList().size()) || currentIndex == positon) {
			return;
		}
		dots[positon].setEnabled(true);
		dots[currentIndex].setEnabled(false);

		currentIndex = positon;
	}

	/**
	 * Adapter keyed by view identity over the prebuilt pages; views are attached and detached,
	 * never rebuilt.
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
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// The enter button is enabled only on the last page, for example position 2 of a
			// three-entry list.
			if(position == (mGuardImageBean.getGuidPageBeanList().size() - 1)){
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
			String version = GeneralUtil.getSysVersion(GuardNetActivity.this);
			sp.edit().putString("version", version).commit();
			enterMainActivity();
			return;
		}
		// Non-enter clicks come from dots, whose Integer tag is the page index.
		int position = (Integer) v.getTag();
		setCurView(position);
		setCurDot(position);
	}

    /**
     * 打开主页面并关闭引导页
     */
    private void enterMainActivity() {
		GmuManager.getInstance().openGmu(GuardNetActivity.this, "gmu://main",
				null, null);
        // Finishing keeps back from returning to the guide.
        finish();
    }

}
