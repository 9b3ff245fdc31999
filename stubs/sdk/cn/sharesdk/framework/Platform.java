// Stand-in for ShareSDK (2.x API): the WeChat client is absent on this host, so sharing ends in onError.
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * A platform content can be shared to.
 */
public abstract class Platform {

	/** The action code of a share. */
	private static final int ACTION_SHARE = 9;

	protected Context context;
	private PlatformActionListener listener;

	public Platform(Context context) {
		this.context = context;
	}

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * The platform's client (WeChat) is not installed, so the listener gets onError on the main
	 * thread.
	 */
	public void share(ShareParams params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(Platform.this, ACTION_SHARE, new Throwable("WechatClientNotExistException"));
				}
			}
		});
	}

	/**
	 * What is shared.
	 */
	public static class ShareParams {

		private String title;
		private String text;
		private int shareType;
		private String url;
		private Bitmap imageData;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setImageData(Bitmap imageData) {
			this.imageData = imageData;
		}
	}
}
