package com.lt.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ljbei.app.x903efg.R;
import com.lt.app.views.DrawerNavigator;
import com.web.LtWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, the host: mvn -B test -Dtest=AppStart. It prints what the screen
 * holds and writes a picture of it, with the drawer open, to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Page: " + shadowOf(TestUtil.find(root, LtWebView.class)).getLastLoadedUrl());
        NavigationView nav = TestUtil.find(root, NavigationView.class);
        System.out.println("Drawer header: " + ((TextView) nav.getHeaderView(0).findViewById(R.id.text)).getText());
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++)
            System.out.println("Drawer entry: " + menu.getItem(i).getTitle());

        DrawerNavigator.getInstance().openDrawer();
        TestUtil.settle(TestUtil.find(root, DrawerLayout.class));
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
