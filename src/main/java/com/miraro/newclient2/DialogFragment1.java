package com.miraro.newclient2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class DialogFragment1.
 */
public class DialogFragment1 extends DialogFragment implements View.OnClickListener {

	/** The tv o distance. */
	TextView tvIsTotal, tvOemail, tvOdistance;

	/** The want. */
	private static String su, sp, oEmail, distance, want, fullname, isTotal;

	/** The intent o profile. */
	private Intent intentOProfile;

	/** The send request result. */
	private int sendRequestResult;

	/** The et. */
	private EditText et;

	/** The pb. */
	private ProgressBar pb;

	/** The rating. */
	private float rating;

	/** The the rb. */
	private RatingBar theRb;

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
	@SuppressLint("ResourceAsColor")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title and the texts below come from values set through the setters before the dialog
		// is shown.
		this.getDialog().setTitle(fullname);
		View v = inflater.inflate(R.layout.fdialog1, null);
		v.findViewById(R.id.bReq).setOnClickListener(this);
		v.findViewById(R.id.bHangout).setOnClickListener(this);
		v.findViewById(R.id.bProfile).setOnClickListener(this);
		v.findViewById(R.id.bCancel).setOnClickListener(this);
		tvOdistance = (TextView) v.findViewById(R.id.tvOdistance);
		tvIsTotal = (TextView) v.findViewById(R.id.tvIsTotal3);
		theRb = (RatingBar) v.findViewById(R.id.ratingBar113);
		pb = (ProgressBar) v.findViewById(R.id.progressBarSendReqDialog);
		et = (EditText) v.findViewById(R.id.etMessage);
		
		tvOdistance.setText(distance);
		// The rating bar is shown only for ratings of 1 or more. The isTotal text is shown only
		// together with the bar and only when non-empty; otherwise it is cleared and hidden.
		if (rating>=1) {
			theRb.setRating(rating);
			theRb.setVisibility(View.VISIBLE);
			if (isTotal!=null && !isTotal.isEmpty()) {
				tvIsTotal.setVisibility(View.VISIBLE);
				tvIsTotal.setText(isTotal);
			} else{
				tvIsTotal.setText("");
				tvIsTotal.setVisibility(View.GONE);		
			}
		} else {
			theRb.setVisibility(View.GONE);
		}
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
		// Both intents are built on every click, even for buttons that use neither.
		intentOProfile = new Intent(getActivity(), otherProfile.class);
		Intent intentXmpp = new Intent(getActivity(), xmpp.class);
		switch (v.getId()) {
		case R.id.bReq:
			sendRequest sendReq = new sendRequest();
			// The progress bar is shown before the task starts and is hidden again in
			// onPostExecute, whatever code came back.
			pb.setVisibility(View.VISIBLE);
			sendReq.execute();
			break;
		case R.id.bCancel:
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
			break;
		case R.id.bHangout:
			intentXmpp.putExtra("oid", oEmail);
			// Passes only the first whitespace-separated word of the full name; for example "Ann
			// Lee Smith" gives "Ann". A name that starts with whitespace yields an empty first
			// word.
			intentXmpp.putExtra("oName", fullname.split("\\s+")[0]);
			startActivity(intentXmpp);
			break;
		case R.id.bProfile:
			intentOProfile.putExtra("oemail", oEmail);
			intentOProfile.putExtra("search", want);
			startActivity(intentOProfile);
			break;
		}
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
	 * Sets the o email.
	 *
	 * @param string
	 *            the oEmail to set
	 */
	public void setOEmail(String string) {
		// oEmail, want, fullname, distance, isTotal, su and sp are static, so a value set through
		// one instance is seen by every instance and stays until it is set again.
		DialogFragment1.oEmail = string;
	}

	/**
	 * Sets the want.
	 *
	 * @param string
	 *            the want to set
	 */
	public void setWant(String string) {
		DialogFragment1.want = string;
	}

	/**
	 * Sets the name surname.
	 *
	 * @param string
	 *            the fullname to set
	 */
	public void setNameSurname(String string) {
		DialogFragment1.fullname = string;
	}

	/**
	 * Sets the distance.
	 *
	 * @param string
	 *            the distance to set
	 */
	public void setDistance(String string) {
		DialogFragment1.distance = string;
	}

	/**
	 * Sets the rating.
	 *
	 * @param rating
	 *            the new rating
	 */
	protected void setRating(float rating) {
		// Unlike the other setters this writes an instance field, so the rating belongs to this
		// dialog only.
		this.rating = rating;
	}

	/**
	 * Sets the is-total text.
	 *
	 * @param string
	 *            the new is-total text
	 */
	protected void setIsTotal(String string) {
		DialogFragment1.isTotal = string;
	}

	/**
	 * Getsu.
	 *
	 * @param string
	 *            the new su
	 */
	public void getsu(String string) {
		// This stores the value as su, which doInBackground sends as the "email" form field.
		DialogFragment1.su = string;
	}

	/**
	 * Getsp.
	 *
	 * @param string
	 *            the new sp
	 */
	public void getsp(String string) {
		// This stores the value as sp, which doInBackground sends as the "password" form field.
		DialogFragment1.sp = string;
	}

	/**
	 * Backdialog.
	 */
	private void backdialog() {
		// Called only from the OK buttons of the result dialogs; it clears the typed message and
		// removes this fragment.
		et.setText("");
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}

	/**
	 * The Class sendRequest.
	 */
	private class sendRequest extends AsyncTask<String, String, Boolean> {

		/**
		 * Do in background.
		 *
		 * @param params
		 *            the params
		 * @return the boolean
		 */
		protected Boolean doInBackground(String... params) {

			List<NameValuePair> nameValuePairs;
			nameValuePairs = new ArrayList<NameValuePair>(3);
			// Adding values
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("oemail", oEmail));
			// The message is sent only when the user typed something; an empty box leaves out
			// "responsetext" entirely.
			if (!et.getText().toString().isEmpty()) {
				nameValuePairs.add(new BasicNameValuePair("responsetext",
						et.getText().toString()));
			}

			// Configurating of client
			DefaultHttpClient client;
			client = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost;
			httpPost = new HttpPost(getResources().getString(R.string.url)
					+ "sendrequest.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			InputStream inputStream;
			inputStream = null;
			String result;
			result = null;
			// Read the http response as text
			try {
				HttpResponse response;
				response = client.execute(httpPost);
				HttpEntity entity;
				entity = response.getEntity();
				inputStream = entity.getContent();
				BufferedReader br;
				br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder stringBuilder;
				stringBuilder = new StringBuilder();
				String line;
				line = null;
				while ((line = br.readLine()) != null) {
					// readLine drops line terminators, so each line gets "\n" appended again and
					// result keeps the body's line breaks.
					stringBuilder.append(line + "\n");
				}
				result = stringBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The stream is closed whether or not reading succeeded, and a failure while
				// closing is ignored.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception squish) {
				}
				client.getConnectionManager().shutdown();
			}

			JSONObject sendreqResponse;
			Boolean sendreq;
			sendreq = false;
			try {
				// result stays null when executing or reading the request threw, and that case
				// becomes code 91, which onPostExecute shows as the no-internet toast. A body
				// without a readable "error" becomes -1, shown as the just_error2 toast.
				if (result != null) {
					sendreqResponse = new JSONObject(result);
					sendRequestResult = sendreqResponse.getInt("error");
				} else {
					// no connection
					sendRequestResult = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sendRequestResult = -1;
			}
			return sendreq;
		}

		/**
		 * On post execute.
		 *
		 * @param results
		 *            the results
		 */
		protected void onPostExecute(Boolean results) {
			pb.setVisibility(View.GONE);
			// the dialog was closed while the request ran: nothing to show it in
			if (getActivity() == null) {
				return;
			}
			// sendRequestResult holds the server's "error" code, 91 when no response body was read,
			// or -1 when the body had no readable code. Codes 0 and 40 report the request as sent,
			// 6 and 13 show an alert, and 3, 2388 and 73 only show a toast. Only the OK buttons of
			// the dialogs close this fragment, through backdialog().
			switch (sendRequestResult) {
			case 3:
				Toast.makeText(getActivity(), R.string.req_could_not_send,
						Toast.LENGTH_LONG).show();
				break;
			case 0:
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.info_req)
						.setMessage(R.string.req_sent2)
						.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialoginterface,
											int i) {
										backdialog();
									}

								}).setIcon(android.R.drawable.ic_dialog_info)
						.show();
				break;
			case 40:
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.info_req)
						.setMessage(R.string.req_sent3)
						.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialoginterface,
											int i) {
										backdialog();
									}

								}).setIcon(android.R.drawable.ic_dialog_info)
						.show();
				break;
			case 6:
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.warning)
						.setMessage(R.string.req_could_not_send)
						.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialoginterface,
											int i) {
										backdialog();
									}

								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				break;
			case 2388:
				Toast.makeText(getActivity(), R.string.account_blocked,
						Toast.LENGTH_LONG).show();
				break;
			case 13:
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.just_error)
						.setMessage(R.string.req_already_sent)
						.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialoginterface,
											int i) {
										backdialog();
									}

								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				break;
			case 73:
				Toast.makeText(getActivity(), R.string.req_not_sent_spam,
						Toast.LENGTH_LONG).show();
				break;
			case 91:
				Toast.makeText(getActivity(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(getActivity(),
						getResources().getString(R.string.just_error2),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
