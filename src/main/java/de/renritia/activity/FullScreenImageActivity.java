/*
 * Shows one stored image full screen, named by the "filename" and "folder" extras, and hides the
 * system bars by flipping the window's UI visibility flags.
 */
package de.renritia.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import de.renritia.AppLog;
import de.renritia.core.StorageUtils;
import de.tustengern.app.R;

public class FullScreenImageActivity extends androidx.appcompat.app.AppCompatActivity {

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fades in on open instead of the default transition.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_fullscreen_image);

        final String filename = getIntent().getStringExtra("filename");
        final String type = getIntent().getStringExtra("folder");

        // If the file does not exist the empty layout stays and the bars remain visible.
        if(!StorageUtils.fileExists(filename, type)) return;

        toggleImmersiveMode();
        imageView = (ImageView)findViewById(R.id.image);

        Bitmap bitmap = StorageUtils.loadBitmapFrom(filename, type);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Each flag is flipped with XOR, so a second call undoes the first; for example, once the
     * sticky bit is set, or-ing it in leaves uiOptions unchanged, so the check reports immersive
     * and the next call clears it.
     */
    public void toggleImmersiveMode() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;

        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        boolean immersive = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (immersive) AppLog.debug(this, "fullScreen", "Turning immersive mode mode off.");
        else AppLog.debug(this, "fullScreen", "Turning immersive mode mode on.");

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Immersive mode: Backward compatible to KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // Apply the options
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }
}
