/*
 * Checks the next hint in multiple choice mode. The test turns the mode on through the settings
 * before the app starts, then funds the user with exactly one hint's cost. It opens logo 0's page,
 * buys the hint through its confirmation dialog, and checks that exactly one wrong answer was
 * disabled. The page, click and dialog helpers are shared with HintButtonsTest.
 */
package com.telvevel.logocore.views.adapters;

import com.telvevel.logocore.TestSettings;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.views.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.telvevel.logocore.views.adapters.HintButtonsTest.click;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.dialog;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.openLogo;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The next hint in multiple choice mode (the settings switch the mode before the app starts). */
@RunWith(RobolectricTestRunner.class)
public class MultipleChoiceHintTest {

    @BeforeClass
    public static void settings() throws Exception {
        // These settings must be in place before the app starts, so they are installed once for
        // the whole class and undone afterwards.
        TestSettings.use("settings-mc", "{\"multiple_choice_mode\":true}");
    }

    @AfterClass
    public static void clearSettings() {
        TestSettings.restore();
    }

    @Test
    public void aHintRulesOutOneWrongOption() {
        MainActivity main = openLogo(0); // Acme, or Apex, Astra, Arco
        // Awarding exactly first_hint_cost means the balance returns to 0 after the purchase,
        // which is checked below as proof that the hint was charged.
        User.getInstance().awardHints(Config.first_hint_cost);
        View page = page(main, 0);
        click(page, app.R.id.next_hint_button);
        // The hint is applied only after the confirmation dialog's OK button is tapped.
        click(dialog().getWindow().getDecorView(), app.R.id.dialog_ok_button);
        // Waiting a full second of looper time lets the options redraw after the hint before they
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the options' next frame
        assertEquals(0, User.getInstance().getHints());
        ViewGroup options = page.findViewById(app.R.id.answers_recycler);
        List<String> ruledOut = new ArrayList<>();
        // A ruled-out option is recognised by its disabled answer text; the options that are still
        // enabled are ignored.
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView option = options.getChildAt(i).findViewById(app.R.id.answer_option_text);
            if (!option.isEnabled()) ruledOut.add(option.getText().toString());
        }
        assertEquals(1, ruledOut.size());
        // The disabled option must not be Acme, the right answer for logo 0.
        assertNotEquals("Acme", ruledOut.get(0));
    }
}
