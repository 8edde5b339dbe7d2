package tv.melnolia.android;

import static tv.melnolia.android.TestSupport.visible;
import static tv.melnolia.android.TestSupport.waitUntil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import tv.melnolia.android.activity.MainActivity;

/**
 * Starts the app in Robolectric, its host here, against a backend that is already running (see
 * README). Not part of the test run: it opens the launcher's screen on a paired device, prints the
 * channel rows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class LaunchMain {

    @Test
    public void launch() throws Exception {
        // Warm-up: the native graphics runtime looks its Java classes up once (the java.nio
        // buffers among them), on the first thread that needs them. On one of its own threads it
        // cannot find them and aborts the JVM, so this thread compresses and copies a bitmap first.
        Bitmap warmUp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        warmUp.compress(Bitmap.CompressFormat.PNG, 100, new ByteArrayOutputStream());
        warmUp.copyPixelsToBuffer(ByteBuffer.allocate(4));
        MyApplication.getInstance().getConf().setSecurePairingCode(TestSupport.PAIRED_DEVICE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(MyApplication.getInstance(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        ListView list = activity.findViewById(R.id.list);
        waitUntil("the channel rows", () -> visible(list) && list.getChildCount() > 0
                && visible(list.getChildAt(0).findViewById(R.id.channel_name)));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.channel_name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.channel_duration)).getText()
                    + " | " + ((ProgressBar) row.findViewById(R.id.channel_progress)).getProgress() + " %");
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
