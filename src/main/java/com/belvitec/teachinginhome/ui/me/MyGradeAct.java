/*
 * Lets a student post a star rating and a written comment for a teacher on one record. The teid,
 * stid and pdcid extras from the starting Intent identify the teacher, student and record. On
 * submit, empty text is rejected with an error toast; otherwise "stuPraiseTea" is posted with the
 * rating. On status 1 the screen returns result code 1 with the pos it was started with, then
 * closes.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestCallBack;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description:我的评价
 */
public class MyGradeAct extends BaseBackActivity implements View.OnClickListener{
	private RatingBar ratingbar; 
	/**
	 * Ids read from the extras and sent unchanged with the comment.
	 */
	private String teid,stid,pdcid;
	private EditText et_my_grade;
	/**
	 * Position received from the caller and only echoed back in the result Intent.
	 */
	private int pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_grade);
		setTitle("发表评价");
		Bundle bundle=getIntent().getExtras();
		teid=bundle.getString("teid");
		stid=bundle.getString("stid");	
		pdcid=bundle.getString("pdcid");
		// Bundle.getInt returns 0 when the caller sent no pos.
		pos=bundle.getInt("pos");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		ratingbar=(RatingBar) findViewById(R.id.ratingbar);
		et_my_grade=(EditText) findViewById(R.id.et_my_grade);
		findView(R.id.btn_my_grade).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The text is trimmed, so whitespace-only input counts as empty, and the trimmed text is
		// what gets sent.
		final String strText=et_my_grade.getText().toString().trim();
		if(TextUtils.isEmpty(strText)){
			MyToast.showError("评价不能为空");
		}else{
			Map mPar = signParam("stuPraiseTea");
			mPar.put("stid", stid);
			mPar.put("teid", teid);
			mPar.put("pdcid", pdcid);
			mPar.put("comment", strText);
			mPar.put("imei", MyDevice.IMEI);
			mPar.put("workerid", User.id);
			// The RatingBar value is sent as a float star count.
			mPar.put("star", ratingbar.getRating());
			sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {
				
				@Override
				public void obj(JSONObject jObj) {
					if(!isStauts(jObj)){
						int status;
						try {
							status = jObj.getInt("status");
							// Only status 1 closes the screen; any other status shows the server's
							// msg and leaves the form open for another try.
							if(status==1){
								MyToast.showOk(jObj.getString("msg"));
								Intent intent=new Intent();
								intent.putExtra("pos", pos);
								setResult(1, intent);
								finish();
							}else{
								MyToast.showError(jObj.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}
			});
			
		}
	}
}
