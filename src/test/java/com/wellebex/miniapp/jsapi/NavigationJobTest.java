package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wellebex.gmubase.widget.PageBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A mini-app page navigates back over its app's page stack. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobTest {

    private static PageBaseActivity openPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageBaseActivity.class).putExtra("lma_key", MiniApi.KEY);
        return Robolectric.buildActivity(PageBaseActivity.class, intent).setup().get();
    }

    @Test
    public void backByDeltaClosesThatManyPages() throws Exception {
        MiniApi app = MiniApi.start();
        PageBaseActivity home = openPage();
        PageBaseActivity list = openPage();
        PageBaseActivity detail = openPage();
        String id = app.exec("miniapp.back", "{\"delta\":2}", detail.getPageId());
        assertEquals("0", MiniApi.code(app.await(id)));
        assertTrue(detail.isFinishing());
        assertTrue(list.isFinishing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void backFromAPageNotOpenIsAnError() throws Exception {
        MiniApi app = MiniApi.start();
        PageBaseActivity home = openPage();
        assertEquals("10004", MiniApi.code(app.await(app.exec("miniapp.back", "{}", "noSuchPage"))));
        assertFalse(home.isFinishing());
    }
}
