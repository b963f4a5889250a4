/*
 * Shows the FAQ dialog fragment over a bare FragmentActivity. The tests check the server's
 * questions with their rendered answers, dismissal before the reply arrives, and that a reply
 * which is not JSON reaches the loader handler's onFailure.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvafen.blizzard.activity.data.FAQs;
import com.lorvafen.blizzard.activity.fragments.FaqDialogFragment;
import com.lorvafen.blizzard.activity.loader.FaqLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FaqDialogFragmentTest {

	@Before
	public void setUp() {
		serve();
	}

	static FaqDialogFragment show(FragmentActivity a) {
		// setContext returns the fragment itself, so it can be shown at once.
		FaqDialogFragment faq = new FaqDialogFragment().setContext(a);
		faq.show(a.getSupportFragmentManager(), "faq");
		// Runs the show transaction so callers can use getView() right away.
		a.getSupportFragmentManager().executePendingTransactions();
		return faq;
	}

	@Test
	public void dismissedBeforeTheReplyTakesItQuietly() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// There is no assertion here: the test passes if the reply, arriving within 1500 ms of the
		// dismissal, throws nothing.
		show(a).dismiss();
		a.getSupportFragmentManager().executePendingTransactions();
		settle(1500);
	}

	@Test
	public void listsServerQuestionsWithRenderedAnswers() {
		FaqDialogFragment faq = show(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		ListView list = (ListView) faq.getView().findViewById(R.id.faq_list_view);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Как купить купон?", ((TextView) row.findViewById(R.id.question_tv)).getText().toString());
		// The answer is trimmed so whitespace around the rendered text does not break the match.
		assertEquals("Выберите акцию, нажмите Купить и способ оплаты.",
				((TextView) row.findViewById(R.id.answer_tv)).getText().toString().trim());
	}

	@Test
	public void aReplyThatIsNotJsonReachesOnFailure() {
		// A one-element array lets the anonymous handler report back to the test.
		boolean[] failed = {false};
		FaqLoader loader = new FaqLoader(RuntimeEnvironment.getApplication());
		loader.setHandler(new FaqLoader.Handler() {
			public void onGetFaqComplete(FAQs faqs) {}
			public void onGetFaqError() {}
			public void onFailure() {
				failed[0] = true;
			}
		});
		// The finally block resets the static flag so it does not leak into other tests.
		StubServer.errorPage = true;
		try {
			loader.getFaq();
			waitUntil(() -> failed[0]);
		} finally {
			StubServer.errorPage = false;
		}
	}
}
