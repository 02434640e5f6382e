/*
 * Full-screen product image viewer that pairs a Gallery of thumbnails with a large ImageSwitcher.
 * onCreate reads the URL list "imgUrlList" and the start index "selected_index" from the intent.
 * ShowNetworkImageHelper then loads each URL with a config-supplied suffix, "listImageSuffix" for
 * thumbnails and "bigImageSuffix" for the large view. Tapping a thumbnail loads its large image
 * into the switcher, with a slide direction chosen by comparing indexes. Several fields are static
 * and therefore shared by every instance, and onCreate reinitializes them each time.
 */
package com.telvodor.taobaoshow.ui.client50;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.telvodor.taobaoshow.service.ServicePool;
import com.telvodor.taobaoshow.service.config.ConfigAccess;
import com.telvodor.taobaoshow.util.ShowNetworkImageHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProductImageGalleryActivity extends Activity implements AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory
{
	protected static final int DIALOG_SMS_PAY = 4;
	protected static final int DIALOG_LUCK_SETTINGS = 25;
	protected static final int DIALOG_LOADING_DETAIL = 23;
	protected static final int DIALOG_SEND_LUCK = 22;
	protected static final int DIALOG_PRE_CHECK_SENDLUCK = 20;
	protected static final int DIALOG_PRE_CHECK_STAMPNUM = 21;
	protected static final int NETWORK_ERROR = 500;
	protected static final int DIALOG_LUCK_CONFIRM = 3;
	protected static final int DIALOG_BE_BLOCKED_ID = 6;
	static final int UNLOGIN_WARNING_DIALOG = 0;// 用户未登陆对话框id
	public static final int DIALOG_RECOMMEND = 2;// 推荐对话框id
	protected ShowNetworkImageHelper imgHlp;
	public static final int SAMLL_PIC_READY = 5;
	protected Gallery mGallery;
	/**
	 * Static, so shared across instances; onCreate reassigns it.
	 */
	protected static ImageSwitcher imgSwitcher;
	protected static PhotoAdapter mPhotoAdapter;
	/**
	 * Index of the image in the large view; onItemClick compares against it to pick the animation
	 * direction.
	 */
	protected static int selectedIndex = 0; // 选定的图片索引
	protected Context mContext = this;
	protected BitmapDrawable swichDrawable;
	protected static boolean isChanged = false;
	protected static Map<String, Integer> fileName2Index = new HashMap<String, Integer>();
	/**
	 * One flag per URL, reallocated in onCreate to the size of the list; loadedPicNum is reset
	 * there too.
	 */
	public static boolean[] isLoaded;
	public static int loadedPicNum = 0;
	protected GestureDetector mGestureDetector;// 手势识别
	protected MulitPointTouchListener mulitListerner;
	protected Animation leftin;
	protected Animation leftout;
	protected Animation rightin;
	protected Animation rightout;

	protected Bitmap softBm;

	protected int tempCount = 0;
	protected boolean isHandlerDoing = true;
	protected String now;
	static final String THIS_FILE = "ProfilePhotoGalleryActivity";

	protected int PIC_READY = 3;
	protected int NET_ERROR = 4;

	protected ArrayList<String> mPhotoUrlData;
	protected ArrayList<String> imgList;
	
	protected int invokeCount = 0;
	/**
	 * Read when the instance is constructed, so ServicePool must already be set up by then.
	 */
	protected ConfigAccess configAccess = ServicePool.getinstance().getConfig();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		imgHlp = new ShowNetworkImageHelper();
		imgHlp.setResource( getResources() );
		// The helper gets its resources and is started before any updateImageView call.
		imgHlp.startDownload();
		loadedPicNum = 0; // 复位
		isChanged = true;

		leftin = AnimationUtils.loadAnimation(ProductImageGalleryActivity.this, R.anim.push_left_in);
		leftout = AnimationUtils.loadAnimation(ProductImageGalleryActivity.this, R.anim.push_left_out);
		rightin = AnimationUtils.loadAnimation(ProductImageGalleryActivity.this, R.anim.push_right_in);
		rightout = AnimationUtils.loadAnimation(ProductImageGalleryActivity.this, R.anim.push_right_out);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏显示

		// requestWindowFeature must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.product_image_gallery_activity);
		
		imgList = getIntent().getStringArrayListExtra("imgUrlList");
		isLoaded = new boolean[imgList.size()];
		swichDrawable = new BitmapDrawable(getResources());
		Intent intent = getIntent();
		selectedIndex = intent.getExtras().getInt("selected_index");

		mPhotoAdapter = new PhotoAdapter(this);

		mGallery = (Gallery) findViewById(R.id.profile_photo_gallery);
		mGallery.setAdapter(mPhotoAdapter);
		mGallery.setSelection(selectedIndex);
		mGallery.setOnItemClickListener(this);

		imgSwitcher = (ImageSwitcher) findViewById(R.id.profile_photo_switcher);

		// Created before setFactory, because setFactory calls makeView at once for the switcher's
		// two views and makeView attaches this listener to each.
		mulitListerner = new MulitPointTouchListener(this, mContext, imgSwitcher, mGallery, imgList);
		imgSwitcher.setFactory(this);// 产生View，用于加载图片
		// The large view starts on the image the caller chose.
		imgHlp.updateImageView(imgSwitcher, imgList.get(selectedIndex)+configAccess.getConfig("bigImageSuffix"));
		imgSwitcher.setLongClickable(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-enabled on each resume and cleared in onStop; invokeCount restarts at 0.
		isHandlerDoing = true;
		invokeCount = 0;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		isHandlerDoing = false;
	}

	public void onRecommendClicked()
	{
		showDialog(DIALOG_RECOMMEND);
	}

	/**
	 * Recycles each non-null bitmap not yet recycled and nulls its slot; the list keeps its size,
	 * and a null list is ignored.
	 */
	public void clearBitmapList(ArrayList<Bitmap> al)
	{
		if (al != null)
		{
			for (int i = 0; i < al.size(); i++)
			{
				Bitmap b = al.get(i);
				if (b != null && !b.isRecycled())
				{
					b.recycle();
					al.set(i, null);
				}
			}
		}
	}
	
	/**
	 * ImageSwitcher的Factory函数
	 */
	public View makeView()
	{
		// Every view the switcher makes has a black background, fits the image centered, fills the
		// frame and forwards touches to the multi-point listener.
		ImageView i = new ProductImageView(this);
		i.setBackgroundColor(0xFF000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		i.setOnTouchListener(mulitListerner);
		return i;
	}

	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	/*
	 * 当用户点击图片导航中的某张图片时调用此函数，用动画切换到所选的大图
	 * 
	 */
	public void onItemClick(AdapterView<?> parent, View view, int index, long id)
	{
		// Tapping the current thumbnail does nothing. Example: from index 2, tapping 5 uses the
		// left animations and tapping 0 the right ones.
		if (selectedIndex != index)
		{
			if (selectedIndex < index)
			{
				imgSwitcher.setInAnimation(leftin);
				imgSwitcher.setOutAnimation(leftout);
			}
			if (selectedIndex > index)
			{
				imgSwitcher.setInAnimation(rightin);
				imgSwitcher.setOutAnimation(rightout);
			}
			imgHlp.updateImageView(imgSwitcher, imgList.get(index)+configAccess.getConfig("bigImageSuffix"));
			((ImageView) imgSwitcher.getCurrentView()).setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Updated after the load, so the next tap compares against the image now shown.
			selectedIndex = index;
		}
	}
	
	public void onFileReady(Object id, InputStream data)
	{

	}
	public void onEvent(Object source, String event)
	{

	}

	public void myDismissDialog(int id)
	{
		try
		{
			// dismissDialog throws IllegalArgumentException for a dialog never shown through
			// showDialog; that case is ignored.
			dismissDialog(id);
		}
		catch (IllegalArgumentException e)
		{

		}
	}

	public void showToast(int msg)
	{
		// msg is a string resource id; the toast sits at the top, offset 100 pixels down.
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 100);
		toast.show();
	}

	/**
	 * 相册中的Adapter
	 * 
	 */
	public class PhotoAdapter extends BaseAdapter
	{

		public PhotoAdapter(Context c)
		{
			// Replaces the activity's mContext field with the given context.
			mContext = c;
		}

		@Override
		public int getCount()
		{
			// One thumbnail per URL.
			return imgList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Each item is its own position, boxed as an Integer.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder h;
			View v = convertView;
			// Rows are reused through ViewHolder, so the lookup runs once per inflated view.
			if (convertView == null)
			{
				v = getLayoutInflater().inflate(R.layout.product_image_gallery_activity_item, null);
				h = new ViewHolder();
				h.iv = (ImageView) v.findViewById(R.id.profile_activity_gallery_item);
				v.setTag(h);
			}
			else
			{
				h = (ViewHolder) v.getTag();
			}

			// The 90 by 90 pixel size and the scale type are reapplied on every bind, whether the
			// row is new or recycled.
			h.iv.setLayoutParams(new Gallery.LayoutParams(90, 90));
			h.iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// Thumbnails use the list suffix, while the large view uses the big suffix.
			imgHlp.updateImageView(h.iv, imgList.get(position)+configAccess.getConfig("listImageSuffix"));

			return h.iv;
		}
	}// class end

	class ViewHolder
	{
		ImageView iv;
	}

}
