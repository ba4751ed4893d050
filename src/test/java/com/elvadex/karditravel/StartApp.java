package com.elvadex.karditravel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import java.io.FileOutputStream;

/**
 * The start (README): the host's part. Robolectric has created the App (App.onCreate); a user
 * signed up at the back-end stand-in logs in, MainActivity opens, and what it shows is printed
 * and drawn to target/start-screen.png. Not a test: run it with -Dtest=StartApp.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        serve("SignUpService", "user=demo@example.com&password=demo&mobile=&nickName=Demo");
        trip("demo@example.com", "台北一日遊", "2026/12/20", "2026/12/20", 1);
        JSONObject login = serve("LoginService", "user=demo@example.com&password=demo");
        App.login(login.getString("userId"), login.getString("nickName"), login.getString("token"), login.getString("image"), login.getString("mobile"));

        final MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.findViewById(R.id.listView).getVisibility() == View.VISIBLE);
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        for (String text : texts(main)) System.out.println(text);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen drawn to target/start-screen.png");
    }
}
