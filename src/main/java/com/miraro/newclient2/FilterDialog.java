/*
 * Lets the user pick a search phrase by typing it and pressing the keyboard's search action, or by
 * tapping one of the interest buttons, each of which onClick maps to a fixed English sentence.
 * Both paths end in onReturnValue. That method passes the phrase to the hosting dashBoard activity
 * when that is the host. Otherwise it starts the search activity with the phrase as the "search"
 * extra. Either way it then dismisses the dialog. onReturnValue reuses the intent built in
 * onCreateView, so onCreateView must have run before any value is returned.
 */
package com.miraro.newclient2;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The Class FilterDialog.
 */
public class FilterDialog extends DialogFragment implements View.OnClickListener {

	/** The et search. */
	private EditText etSearch;

	/** The intent. */
	private Intent intent;

	/**
	 * On create view.
	 *
	 * @param inflater
	 *            the inflater
	 * @param container
	 *            the container
	 * @param savedInstanceState
	 *            the saved instance state
	 * @return the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The title goes on the dialog window from a string resource before the content view is
		// built.
		this.getDialog().setTitle(R.string.choose_or_write);
		// The layout is inflated with no parent, so the dialog window, not the container, decides
		// how the root view is laid out.
		final View v = inflater.inflate(R.layout.filterdialog, null);

		etSearch = (EditText) v.findViewById(R.id.searchView1);
		// Only IME_ACTION_SEARCH is handled; every other editor action returns false, so the
		// default keyboard behaviour still applies to it. For example, typing "chess" and pressing
		// the search key calls onReturnValue("chess").
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled;
				handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String query;
					query = v.getText().toString();
					// An empty field is still reported as handled, so the key press is used up but
					// nothing is sent and the dialog stays open.
					if (query != null && !query.isEmpty()) {
						// Appending an empty string leaves the text unchanged; the value passed on
						// is the typed query as it stands.
						onReturnValue(query + "");
					}
					// Returning true here tells the editor the search action was consumed, whether
					// or not a query was sent.
					handled = true;
				}
				return handled;
			}
		});

		// One intent for the search activity is built per view creation and is only used by
		// onReturnValue when the host is not dashBoard.
		intent = new Intent(getActivity(), search.class);

		// Set click listeners for interests buttons
		v.findViewById(R.id.act_chess).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_card_game).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_football).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_american_football).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_baseball).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_basketball).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_bicycle).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_motorbike).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_car_racing).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_love).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_hunt).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_swim).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_skiing).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_science).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_sport).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_tennis).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_table_tennis).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_badminton).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_hockey).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_programmer).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_finance).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_surfing).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_math).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_run).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_art).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_chat_two).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_billiards).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_cricket).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_outdoor_games).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_study).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_golf).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_sing).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_dance).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_android_dev).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_profession).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_medical_science).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_dog).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_yoga).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_pyramid)
				.setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_boxing)
				.setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_bowling).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_horse_racing).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_homework).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_parachute).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_hiking).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_fitness).setOnClickListener(
				FilterDialog.this);
		v.findViewById(R.id.act_cpu).setOnClickListener(FilterDialog.this);
		v.findViewById(R.id.act_guitar).setOnClickListener(
				FilterDialog.this);

		return v;
	}

	/**
	 * On click.
	 *
	 * @param v
	 *            the v
	 */
	@Override
	public void onClick(View v) {
		String myArg;
		// The empty default is what reaches onReturnValue if a clicked view's id has no case
		// below. Unlike the typed path, this path does not reject empty strings.
		myArg = "";
		switch (v.getId()) {
		case R.id.act_chess:
			myArg = "I want to play Chess";
			break;
		case R.id.act_card_game:
			myArg = "I want to play a Card Game";
			break;
		// The phrase, not the button id, is what gets searched. For example, the football button
		// sends "Let's play Soccer".
		case R.id.act_football:
			myArg = "Let's play Soccer";
			break;
		case R.id.act_american_football:
			myArg = "Let's play American Football";
			break;
		case R.id.act_baseball:
			myArg = "I want to play Baseball";
			break;
		case R.id.act_basketball:
			myArg = "I want to play Basketball";
			break;
		case R.id.act_bicycle:
			myArg = "I want to cycle, who will join me?";
			break;
		case R.id.act_motorbike:
			myArg = "Let's have a motorcycle race";
			break;
		case R.id.act_car_racing:
			myArg = "I want to have a car race";
			break;
		case R.id.act_love:
			myArg = "Looking for Love";
			break;
		case R.id.act_hunt:
			myArg = "Let's Hunt";
			break;
		case R.id.act_swim:
			myArg = "Let's swim together";
			break;
		case R.id.act_skiing:
			myArg = "I want to ski";
			break;
		case R.id.act_surfing:
			myArg = "Surfing";
			break;
		case R.id.act_sport:
			myArg = "Sport";
			break;
		case R.id.act_tennis:
			myArg = "I want to play Tennis";
			break;
		case R.id.act_table_tennis:
			myArg = "I want to play Table Tennis";
			break;
		case R.id.act_badminton:
			myArg = "I want to play Badminton";
			break;
		case R.id.act_hockey:
			myArg = "Let's play Hockey";
			break;
		case R.id.act_programmer:
			myArg = "Let's have a programming workshop";
			break;
		case R.id.act_finance:
			myArg = "Looking for business partners to realise my idea";
			break;
		case R.id.act_android_dev:
			myArg = "I want to have a workshop with android developers";
			break;
		case R.id.act_cricket:
			myArg = "I want to play Cricket";
			break;
		case R.id.act_outdoor_games:
			myArg = "Let's play an Outdoor Game";
			break;
		// The study button sends the homework sentence, while the homework button below sends the
		// book-reading sentence, so ids and phrases do not line up by name.
		case R.id.act_study:
			myArg = "Let's do Homework together";
			break;
		case R.id.act_math:
			myArg = "Let's have a math session";
			break;
		case R.id.act_run:
			myArg = "I want to run, who will join me?";
			break;
		case R.id.act_art:
			myArg = "Let's have a Painting workshop";
			break;
		case R.id.act_chat_two:
			myArg = "I just want to chat";
			break;
		case R.id.act_billiards:
			myArg = "I want to play Billiards";
			break;
		case R.id.act_golf:
			myArg = "I want to play Golf";
			break;
		case R.id.act_sing:
			myArg = "Let's Sing together";
			break;
		case R.id.act_dance:
			myArg = "Who will dance with me?";
			break;
		case R.id.act_profession:
			myArg = "Profession";
			break;
		case R.id.act_medical_science:
			myArg = "Medical science";
			break;
		case R.id.act_science:
			myArg = "Let's have a Scientific Session";
			break;
		case R.id.act_dog:
			myArg = "I want to compete my dog with others";
			break;
		case R.id.act_yoga:
			myArg = "I want to have a Yoga workout";
			break;
		// The pyramid button sends a sentence about a tour, not one naming the id.
		case R.id.act_pyramid:
			myArg = "I want to have a nice Tour with interesting people";
			break;
		case R.id.act_bowling:
			myArg = "I want to play Bowling";
			break;
		case R.id.act_horse_racing:
			myArg = "Equestrian";
			break;
		case R.id.act_homework:
			myArg = "I want to read and discuss book with intelligent people";
			break;
		case R.id.act_parachute:
			myArg = "Parachute";
			break;
		case R.id.act_boxing:
			myArg = "Boxing";
			break;
		case R.id.act_hiking:
			myArg = "Let's hike";
			break;
		case R.id.act_fitness:
			myArg = "Fitness";
			break;
		case R.id.act_cpu:
			myArg = "Let's organize a computer science session";
			break;
		case R.id.act_guitar:
			myArg = "I want to play Guitar in a duet";
			break;
		}
		// Every click ends here, matched or not, so tapping any registered button closes the
		// dialog.
		onReturnValue(myArg + "");
	}

	/**
	 * On dismiss.
	 *
	 * @param dialog
	 *            the dialog
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * On cancel.
	 *
	 * @param dialog
	 *            the dialog
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	/**
	 * On return value.
	 *
	 * @param value
	 *            the selected value
	 */
	public void onReturnValue(String value) {
		// dashBoard opens search with the value itself; on search (no results) this dialog opens it.
		// Either way it happens while this fragment is still attached.
		if (getActivity() instanceof dashBoard) {
			((dashBoard) getActivity()).onUserSelectValue(value);
		} else {
			// putExtra returns the same intent, so this line both sets the extra and starts the
			// activity. A later call replaces the previous "search" value on the reused intent.
			startActivity(intent.putExtra("search", value));
		}
		// The dismiss comes after the value has been handed off in both branches, so the host
		// receives the value before the dialog closes.
		this.getDialog().dismiss();
	}
}
