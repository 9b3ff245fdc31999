/*
 * Callback contract that supplies image display for a URL and reports image taps with their ADInfo
 * and postion.
 */
package cn.melsavel.ui.sliding;

import android.view.View;
import android.widget.ImageView;

public interface ImageCycleViewListener {
	public void displayImage(String url, ImageView imageView);
	public void onImageClick(ADInfo info, int postion, View imageView);
}
