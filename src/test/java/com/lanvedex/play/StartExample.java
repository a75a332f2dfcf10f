package com.lanvedex.play;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (not a test: its name keeps it out of the test run). It starts the app as a
 * user would here: the stand-in site on loopback, the app pointed at it through the JVM's proxy
 * settings, MainApp created and MainActivity launched under Robolectric. It then writes the
 * window as target/start-screen.png and prints the texts on screen.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        MainActivity activity = host.launch();
        RecyclerView genres = activity.findViewById(R.id.new_razdel);
        host.waitFor("the main screen", () -> genres != null && genres.getAdapter() != null && genres.getAdapter().getItemCount() > 0);
        host.settle();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== on screen: " + activity.getTitle());
        for (String text : AppHost.texts(window)) {
            System.out.println(text);
        }
        System.out.println("== genre list: " + genres.getAdapter().getItemCount() + " rows");
        for (String text : AppHost.rowTexts(genres, R.id.razdel_item_title)) {
            System.out.println(text);
        }
        System.out.println("== window written to target/start-screen.png");
    }
}
