package com.belribex;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneLauncherActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): creates the app, launches the manifest's launcher activity, follows it
 * until the front screen settles, prints that screen's class and visible texts, and writes a PNG of
 * its window to target/start.png (or -Dstart.png=FILE). With -Dstart.login=EXTENSION:PASSWORD it first
 * starts the XMPP server (stubs/xmpp/start.sh) and the PBX replacement (stubs/pbx) from the seed that
 * the script writes, logs in on the login screen as a user does and waits for the app's chat connection,
 * so the main screen shows with chat up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String login = System.getProperty("start.login", "");
        com.belribex.cti.chat.ChatServers servers = null;
        Activity front;
        if (login.contains(":")) {
            servers = new com.belribex.cti.chat.ChatServers();
            String[] account = login.split(":", 2);
            org.linphone.setup.LoginTest.logIn(host, servers.pbx, account[0], account[1]);
            org.linphone.setup.LoginTest.waitFor(host, com.belribex.cti.chat.ChatServers::chatConnected);
            front = host.front();
        } else {
            front = host.start(LinphoneLauncherActivity.class);
        }
        assertNotNull(front);
        View root = front.getWindow().getDecorView();
        System.out.println("Screen: " + front.getClass().getName());
        if (servers != null) System.out.println("Chat: " + (com.belribex.cti.chat.ChatServers.chatConnected() ? "connected" : "not connected"));
        for (String text : visibleTexts(root)) System.out.println("  " + text);
        File png = new File(System.getProperty("start.png", "target/start.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
        if (servers != null) com.belribex.cti.chat.ChatServers.close(servers);
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
            else if (hint != null && hint.length() > 0) texts.add("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(visibleTexts(group.getChildAt(i)));
        }
        return texts;
    }
}
