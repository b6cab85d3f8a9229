/*
 * Runs miniapp.back against a stack of pages opened through MiniApi. A delta closes that many
 * pages, counting down from the calling page. A page id that is not on the stack gets an error
 * code and leaves every page open.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.widget.PageBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A mini-app page navigates back over its app's page stack. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobTest {

    @Test
    public void backByDeltaClosesThatManyPages() throws Exception {
        MiniApi app = MiniApi.start();
        PageBaseActivity home = MiniApi.openPage();
        PageBaseActivity list = MiniApi.openPage();
        PageBaseActivity detail = MiniApi.openPage();
        // Starting from detail with delta 2, detail and list finish and home stays: three pages
        // minus two leaves one.
        String id = app.exec("miniapp.back", "{\"delta\":2}", detail.getPageId());
        assertEquals("0", MiniApi.code(app.await(id)));
        assertTrue(detail.isFinishing());
        assertTrue(list.isFinishing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void backFromAPageNotOpenIsAnError() throws Exception {
        MiniApi app = MiniApi.start();
        PageBaseActivity home = MiniApi.openPage();
        // No open page has the id noSuchPage, so the answer carries 10004 and home is not
        // finished.
        assertEquals("10004", MiniApi.code(app.await(app.exec("miniapp.back", "{}", "noSuchPage"))));
        assertFalse(home.isFinishing());
    }
}
