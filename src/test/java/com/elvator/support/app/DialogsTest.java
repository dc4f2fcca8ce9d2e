/*
 * These tests drive two support dialogs inside a CommonListActivity that is built fresh for each
 * test. The text input dialog is driven by Enter key presses, and the task dialog speaks a result
 * that depends on the code its task returns. Speech is checked with Host.said, which searches
 * every Speaker log entry of the test for a substring, so an assertion can match anything spoken
 * earlier, not only the latest line.
 */
package com.elvator.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.elvator.common.DataItem;
import com.elvator.music.MusicListFragment;
import com.elvator.music.TextInputDialog;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.testing.Host;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private CommonListActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
        activity = Robolectric.buildActivity(CommonListActivity.class).setup().get();
    }

    private static void pressEnter(FullScreenDialog dialog) {
        // Only an ACTION_UP event is sent, straight to onKeyUp, so the dialog's own key-up
        // handling is tested without any key-down or view dispatch.
        dialog.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void textInputRefusesAnEmptyEntryAndHandsOnAGoodOne() {
        final List<String> inputs = new ArrayList<String>();
        // fillListView is a no-op, so the page never fills a list; it only serves as the host that
        // TextInputDialog.show needs.
        MusicListFragment page = new MusicListFragment(activity) {
            @Override
            public String getPromptText() {
                return "搜索";
            }

            @Override
            public void fillListView(List<DataItem> list) {
            }
        };
        // The dialog starts with empty text and lengthValidator; the handler records each accepted
        // entry, so inputs shows how many times input got through.
        TextInputDialog.show(page, "请输入歌曲关键字", "", TextInputDialog.lengthValidator,
                new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String text) {
                        inputs.add(text);
                    }
                });
        // The dialog that show just opened is the latest one, and the cast assumes it is an
        // InputDialog.
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.said("请输入歌曲关键字"));

        pressEnter(dialog);
        // An empty entry is refused: the error is spoken, the handler is not called, and the
        // dialog stays open.
        assertTrue(Host.said("输入内容不能为空"));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.input_text)).setText(" 月亮 ");
        pressEnter(dialog);
        assertEquals(1, inputs.size());
        assertEquals("月亮", inputs.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void asyncTaskDialogRunsTheTaskAndSpeaksItsResult() {
        final int[] codes = { 200, 500 };
        // The codes run in turn on the same activity, with 200 expected to speak success and 500
        // failure; each pass waits for its own result before the next dialog opens.
        for (final int code : codes) {
            AsyncTaskDialog.open(activity, "保存", "保存", new IAsyncTask() {
                @Override
                public Integer doInBackground(AsyncTaskDialog dialog) {
                    return code;
                }

                @Override
                public void onCanceled() {
                }

                @Override
                public boolean onFail(int result) {
                    return false;
                }

                @Override
                public boolean onSuccess() {
                    return false;
                }
            });
            Host.idleUntil(() -> Host.said(code == 200 ? "保存成功" : "保存失败"));
        }
        // The progress prompt is checked once after the loop, which works because said searches
        // the whole log of the test.
        assertTrue(Host.said("正在保存"));
    }
}
