package ch.fenrezo.sef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import ch.fenrezo.sef.networking.NetworkingListFragment;
import ch.fenrezo.sef.participant.ParticipantsFragment;
import ch.fenrezo.sef.rest.ServiceLocator;
import ch.fenrezo.sef.util.LoginHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Main screen. It hosts the program, participants, messages and voting fragments and switches
 * between them through its options menu. Started from a push notification it shows the messages.
 */
public class MainActivity extends SEFActivity {

	private boolean newMessage;

	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setNewMessage(true);
		}
	};

	/**
	 * The container the fragments replace.
	 */
	public static int getContentViewCompat() {
		return android.R.id.content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		if (LoginHelper.isParticipant(this)) {
			TokenRegistration.registerToken(this);
		}
		if (savedInstanceState == null) {
			Fragment first = getIntent().hasExtra("gcmMessage") ? new NetworkingListFragment() : new ProgramFragment();
			getSupportFragmentManager().beginTransaction().replace(getContentViewCompat(), first).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(newMessageReceiver, new IntentFilter("ch.fenrezo.sef.networking.NEW_CHAT_MESSAGE"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(newMessageReceiver);
	}

	/**
	 * Also called by the fragments before they add their own items, so it starts from an empty menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		if (newMessage) {
			MenuItem item = menu.findItem(R.id.action_messages);
			item.setTitle(getString(R.string.messages) + " (" + getString(R.string.networking_new_message) + ")");
		}
		// Participants and messages need a login, so guests are offered the program and voting only.
		if (!LoginHelper.isParticipant(this)) {
			menu.removeItem(R.id.action_participants);
			menu.removeItem(R.id.action_messages);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_program:
			showFragment(new ProgramFragment());
			return true;
		case R.id.action_participants:
			showFragment(new ParticipantsFragment());
			return true;
		case R.id.action_messages:
			showFragment(new NetworkingListFragment());
			return true;
		case R.id.action_voting:
			Bundle args = new Bundle();
			args.putString(SEFFragmentWebView.PARAM_NAME_URL, new ServiceLocator().getVotingUrl());
			args.putBoolean(SEFFragmentWebView.PARAM_NAME_IS_VOTING, true);
			Fragment voting = new SEFFragmentWebView();
			voting.setArguments(args);
			showFragment(voting);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void setNewMessage(boolean newMessage) {
		this.newMessage = newMessage;
		supportInvalidateOptionsMenu();
	}

	/**
	 * On the back stack, as the fragments' own replaceFragment does, so back and the voting page's up
	 * arrow return to the screen it was opened from.
	 */
	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(getContentViewCompat(), fragment).addToBackStack(null).commit();
	}
}
