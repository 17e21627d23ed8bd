// Stands in for the hardware-rendered layer behind android.view.TextureView (Robolectric renders
// in software, where a TextureView never gets its SurfaceTexture): once the view is laid out with a
// size, it gets its SurfaceTexture and its listener hears onSurfaceTextureAvailable on the next
// main-looper turn, as on a device after the first frame is drawn; size changes and detaching then
// run TextureView's own code (onSurfaceTextureSizeChanged / onSurfaceTextureDestroyed).
package com.valvoria.audiovideocreater.host;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class HostTextureView extends ShadowTextureView {

    @RealObject
    private TextureView realTextureView;

    private boolean layerPending;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        TextureViewReflector view = reflector(TextureViewReflector.class, realTextureView);
        view.onSizeChanged(width, height, oldWidth, oldHeight);
        if (view.getSurface() != null || layerPending || width <= 0 || height <= 0) return;
        layerPending = true;
        // The layer (and with it the SurfaceTexture) appears when the laid-out view is drawn.
        realTextureView.post(() -> {
            layerPending = false;
            int w = realTextureView.getWidth();
            int h = realTextureView.getHeight();
            if (view.getSurface() != null || !realTextureView.isAttachedToWindow() || w <= 0 || h <= 0) return;
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(w, h);
            view.setSurface(texture);
            TextureView.SurfaceTextureListener listener = realTextureView.getSurfaceTextureListener();
            if (listener != null) listener.onSurfaceTextureAvailable(texture, w, h);
        });
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        @Accessor("mSurface")
        SurfaceTexture getSurface();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);
    }
}
