package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the manifest's launcher activity, or the screen named by
 * -Dscreen=ClassName, prints the texts it shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgramTest {
    @Test
    @SuppressWarnings("unchecked")
    public void startsAndShowsItsScreen() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        String screen = System.getProperty("screen");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        if (screen != null && !screen.isEmpty()) {
            intent.setClassName(packageName, packageName + "." + screen);
        }
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + activityClass.getSimpleName() + " shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot-" + activityClass.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertFalse(texts.isEmpty());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
