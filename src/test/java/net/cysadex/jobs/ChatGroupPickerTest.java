package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import net.cysadex.android.softphone.chat.ChatGroupActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ChatGroupActivity, which nothing in the app starts, opened by its intent to create: one number typed opens its chat, where a text is sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupPickerTest {

    @Test
    public void chatGroupPicker() {
        AppRun run = new AppRun();
        ChatSteps.home(run);
        MainSteps.waitForSMS();
        Activity picker = run.open(new Intent(AppRun.app(), ChatGroupActivity.class).putExtra("currMembers", "CREATE"));
        ChatSteps.enterNumber(run, "5145550102");
        ChatSteps.choose(picker, "add_members");
        Activity chat = run.next(10000);
        assertTrue(ChatSteps.waitText(chat, "Hello Alice", 10000));
        run.type("chatText", "From the picker");
        run.tap("buttonSend");
        assertTrue(ChatSteps.waitText(chat, "From the picker", 10000));
        assertTrue(AppRun.control("/push/conv?id=c1001").contains("15145550101: From the picker"));
    }
}
