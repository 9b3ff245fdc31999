/*
 * Shows a teacher's four certification records (ID card, teaching qualification, education and
 * other) from a single "getTeacherReg" request keyed by the "teid" Intent extra. For each record,
 * a status of 2 fills in its time text; any other value greys out its icon with grey and shows a
 * not-certified string.
 */
package com.belvitec.teachinginhome.ui.teacher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestCallBack;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherCertificationInfo extends BaseBackActivity {
	/**
	 * The icons start with layout drawables that grey reads as bitmaps, so those drawables must be
	 * BitmapDrawable instances.
	 */
	private ImageView iv_edc, iv_card, iv_teach, iv_other;
	private TextView tv_edc, tv_teach, tv_crad, tv_other_show;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certification_info);
		setTitle("教师认证");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		iv_edc = (ImageView) findViewById(R.id.iv_edc);
		iv_card = (ImageView) findViewById(R.id.iv_card);
		iv_teach = (ImageView) findViewById(R.id.iv_teach);
		iv_other = (ImageView) findViewById(R.id.iv_other);
		tv_edc = (TextView) findViewById(R.id.tv_edc);
		tv_teach = (TextView) findViewById(R.id.tv_teach);
		tv_crad = (TextView) findViewById(R.id.tv_crad);
		tv_other_show = (TextView) findViewById(R.id.tv_other_show);
		// The teacher id comes only from the Intent; no request field is filled from local state
		// except the device IMEI and the user id.
		final String teid = getIntent().getStringExtra("teid");
		Map<String, String> mPar = signParam("getTeacherReg");
		mPar.put("teid", teid);
		mPar.put("imei", MyDevice.IMEI);
		mPar.put("workerid", User.id);
		sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {

			@Override
			public void obj(JSONObject jObj) {
				if (!isStauts(jObj)) {
					try {
						// Only status 1 updates the screen; other replies leave the layout's
						// default texts and coloured icons.
						if (jObj.getInt("status") == 1) {
							JSONObject jData = jObj.getJSONObject("data");
							// Each of the four blocks below reads its own status key and time key
							// from the same "data" object.
							if (jData.getInt("te_cardstatus") == 2) {
								((TextView) findView(R.id.tv_id_time))
										.setText(jData.getString("te_cardtime"));
							} else {
								// The greyed bitmap is a new copy, so the original drawable's
								// bitmap is not modified.
								iv_card.setImageBitmap(grey(((BitmapDrawable) iv_card
										.getDrawable()).getBitmap()));
								tv_crad.setText(getString(R.string.certification_id_info_false));
							}
							if (jData.getInt("te_teastatus") == 2) {
								((TextView) findView(R.id.tv_qualification_time))
										.setText(jData.getString("te_teatime"));
							} else {
								iv_teach.setImageBitmap(grey(((BitmapDrawable) iv_teach
										.getDrawable()).getBitmap()));
								tv_teach.setText(getString(R.string.certification_qualification_info_false));
							}
							if (jData.getInt("te_edcstatus") == 2) {
								((TextView) findView(R.id.tv_record_time))
										.setText(jData.getString("te_edctime"));
							} else {
								iv_edc.setImageBitmap(grey(((BitmapDrawable) iv_edc
										.getDrawable()).getBitmap()));
								tv_edc.setText(getString(R.string.certification_record_info_fasle));
							}
							if (jData.getInt("te_otherstatus") == 2) {
								((TextView) findView(R.id.tv_other_time)).setText(jData.getString("te_othertime"));
							} else {
								iv_other.setImageBitmap(grey(((BitmapDrawable) iv_other.getDrawable()).getBitmap()));
								tv_other_show.setText(getString(R.string.certification_other_info_fasle));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// Returns a desaturated (greyscale) copy of the bitmap
	public static Bitmap grey(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// A fresh ARGB_8888 bitmap of the same size is the drawing target, so the source bitmap is
		// only read.
		Bitmap faceIconGreyBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(faceIconGreyBitmap);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		// A saturation of 0 maps each pixel to a grey level while keeping its alpha.
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
				colorMatrix);
		paint.setColorFilter(colorMatrixFilter);
		// Drawing at the origin covers the whole target, since both bitmaps share the same width
		// and height.
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return faceIconGreyBitmap;
	}

}
