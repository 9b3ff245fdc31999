package cn.melsavel.net.toolbox;

import cn.melsavel.net.Response;
import cn.melsavel.net.toolbox.ImageLoader.ImageContainer;

/**
 * Receives the image of an {@link ImageLoader#get} call; errors arrive through onErrorResponse.
 */
public interface ImageListener extends Response.ErrorListener {
    /**
     * Called with isImmediate true during the get call itself (the bitmap is null unless it was
     * cached), and with false once the image has loaded.
     */
    public void onResponse(ImageContainer response, boolean isImmediate);
}
