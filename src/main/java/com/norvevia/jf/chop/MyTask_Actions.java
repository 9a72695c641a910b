/*
 * Shows one of the user's own tasks with the offers made on it, and lets the owner modify, delete
 * or cancel it, or go on to release. onCreate reads the task's fields from the launching intent
 * and fills the header. With no offers it fetches only the task's status; otherwise it fetches the
 * task record and unpacks its numbered offer fields into parallel lists that CustomAdapter
 * renders. taskStatus, set by whichever fetch ran, gates release, and paidAmountUpFront decides
 * whether the destructive button deletes or cancels with a refund request. The requests made by
 * delete and getOffersDetails are bracketed by pause and restore, which block touches and show the
 * spinner.
 */
package com.norvevia.jf.chop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class MyTask_Actions extends AppCompatActivity {

	/**
	 * Per-offer profile pictures, index-aligned with the offer lists. A slot holds null until its
	 * image has downloaded, or for good if the offer has no picture.
	 */
	ArrayList<Bitmap> offerPic;
	/**
	 * Starts empty, so release refuses until statusOfTask or getOffersDetails has stored the
	 * task's Status from the server.
	 */
	String taskStatus = "";
	/**
	 * Either "Delete" or "Cancel", chosen in onCreate from paidAmountUpFront. delete() picks its
	 * dialog and server update by comparing against these exact strings.
	 */
	String deleteButtonStatus;
	String taskType, taskTitle, taskDescription, taskAmount, taskAmountType, taskLocationCity, taskId, paidAmountUpFront, taskNumberOffers;
	/**
	 * Parallel lists with one entry per offer: position n holds offer n+1's fields. The adapter
	 * and the row click listener both index them by list position.
	 */
	ArrayList<String> offerAmount, offerAmountType, offerExperience, offerUserId, offerWhen, offerHandle;
	/**
	 * Kept as a field because the offers callback recolours it once the status is known.
	 */
	Button release;
	Integer taskNewOffers;
	private ProgressBar progressSpinner = null;
	ListView myOffersList;
	CustomAdapter customAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_task_actions);

		ImageView taskLogo = (ImageView) findViewById(R.id.mytask_taskIcon);
		TextView text_taskTitle = (TextView) findViewById(R.id.mytask_action_title);
		TextView text_taskAmount = (TextView) findViewById(R.id.mytask_action_amount);
		Button delete = (Button) findViewById(R.id.mytask_action_delete);
		TextView text_taskAmountType = (TextView) findViewById(R.id.mytask_action_amountType);
		TextView offerLabel = (TextView) findViewById(R.id.mytask_action_offerLabel);
		release = (Button) findViewById(R.id.MyTask_ReleaseBtn);

		// Must be looked up before getOffersDetails runs below, since that calls pause, which
		// shows this spinner.
		progressSpinner = (ProgressBar)findViewById(R.id.mytask_action_progress);
		progressSpinner.setVisibility(View.INVISIBLE);

		// Get intent variables
		Intent intent = getIntent();
		// taskType, taskAmountType, taskNumberOffers and paidAmountUpFront are used with switch or
		// equals below, so the caller must supply them. taskNewOffers defaults to 0 when absent.
		taskType = intent.getStringExtra("taskType");
		taskTitle = intent.getStringExtra("taskTitle");
		taskDescription = intent.getStringExtra("taskDescription");
		taskAmount = intent.getStringExtra("taskAmount");
		taskAmountType = intent.getStringExtra("taskAmountType");
		taskLocationCity = intent.getStringExtra("taskLocationCity");
		taskId = intent.getStringExtra("taskId");
		paidAmountUpFront = intent.getStringExtra("paidAmountUpFront");
		taskNumberOffers = intent.getStringExtra("taskNumberOffers");
		taskNewOffers = intent.getIntExtra("taskNewOffers", 0);

		// Picks the header icon from the task category. Any type not listed gets the same icon as
		// "Task 8".
		switch (taskType) {
			case "Task 1":
				taskLogo.setImageResource(R.drawable.task1t);
				break;
			case "Task 2":
				taskLogo.setImageResource(R.drawable.task2t);
				break;
			case "Task 3":
				taskLogo.setImageResource(R.drawable.task3t);
				break;
			case "Task 4":
				taskLogo.setImageResource(R.drawable.task4t);
				break;
			case "Task 5":
				taskLogo.setImageResource(R.drawable.task5t);
				break;
			case "Task 6":
				taskLogo.setImageResource(R.drawable.task6t);
				break;
			case "Task 7":
				taskLogo.setImageResource(R.drawable.task7t);
				break;
			case "Task 8":
				taskLogo.setImageResource(R.drawable.task8t);
				break;
			default:
				taskLogo.setImageResource(R.drawable.task8t);
				break;
		}

		text_taskTitle.setText(taskTitle);
		// Prefixes the currency string and a space, so an amount of "25" shows as the currency
		// text followed by " 25".
		text_taskAmount.setText(getString(R.string.currency) + " " + taskAmount);

		// Only hourly tasks get the per-hour label; for any other type the view keeps what the
		// layout gives it.
		if (taskAmountType.equals("Per hour")) {
			text_taskAmountType.setText(getString(R.string.perHour));
		}

		// The offer count arrives as text. "0" shows the no-offers label and only fetches the
		// status, and "1" uses the singular label. Any other value, say "3", shows "3 " plus the
		// plural label. Both non-zero cases load the offers, which also sets taskStatus.
		if (taskNumberOffers.equals("0")) {
			offerLabel.setText(getString(R.string.my_task_actions_noOffers));
			statusOfTask();
		} else if (taskNumberOffers.equals("1")) {
			offerLabel.setText(taskNumberOffers + " " + getString(R.string.my_task_actions_oneOffers));
			getOffersDetails();
		} else {
			offerLabel.setText(taskNumberOffers + " " + getString(R.string.my_task_actions_manyOffers));
			getOffersDetails();
		}

		// An empty paidAmountUpFront selects plain deletion. Any other value relabels the button
		// and selects the cancel flow, which also writes a refund record carrying that value.
		if (paidAmountUpFront.equals("")) {
			deleteButtonStatus = "Delete";
		} else {
			deleteButtonStatus = "Cancel";
			delete.setText(getString(R.string.my_task_actions_cancel));
		}
	}

	/**
	 * Hands the editable fields and the task id to the modify screen.
	 */
	public void modify(View view) {
		Intent i = new Intent(getApplicationContext(), my_task_modify.class);
		i.putExtra("taskTitle", taskTitle);
		i.putExtra("taskId", taskId);
		i.putExtra("taskAmount", taskAmount);
		i.putExtra("taskAmountType", taskAmountType);
		i.putExtra("taskDescription", taskDescription);
		startActivity(i);
	}

	public void release(View view) {
		// Only a task whose server Status is exactly "Offer accepted" may proceed to release.
		// Before a fetch has set taskStatus, or for any other status, a toast explains instead.
		if (taskStatus.equals("Offer accepted")) {
			Intent i = new Intent(getApplicationContext(), Release_Initial.class);
			i.putExtra("taskId", taskId);
			startActivity(i);
		} else {
			Toast.makeText(MyTask_Actions.this, getString(R.string.my_task_actions_messageRelease), Toast.LENGTH_LONG).show();
		}
	}

	public void delete(View view) {
		// The window stays untouchable until one of the restore calls below. Each dialog button,
		// cancelling the dialog, and each branch of the server callbacks ends in restore.
		pause();

		// When the user press Delete button
		if (deleteButtonStatus.equals("Delete")) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.warning))
					.setMessage(getString(R.string.my_task_actions_deleteMessage))
					.setPositiveButton(getString(R.string.yeah), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int idx) {
							// Marks the task as Deleted instead of removing the record.
							// setLimit(1) caps the objectId match to one row, and an empty result
							// just restores without a message.
							ParseQuery<ParseObject> queryDelete = ParseQuery.getQuery("Task");
							queryDelete.whereEqualTo("objectId", taskId);
							queryDelete.setLimit(1);
							queryDelete.findInBackground(new FindCallback<ParseObject>() {
								@Override
								public void done(List<ParseObject> objects, ParseException e) {
									if (e == null) {
										if (objects.size() > 0) {
											for (final ParseObject myTask : objects) {
												myTask.put("Status", "Deleted");
												myTask.saveInBackground(new SaveCallback() {
													@Override
													public void done(ParseException e) {
														if (e == null) {
															restore();
															Toast.makeText(MyTask_Actions.this, getString(R.string.my_task_actions_deleteTask), Toast.LENGTH_LONG).show();
															// After a successful save the user is sent back to
															// Main.
															Intent i = new Intent(getApplicationContext(), Main.class);
															startActivity(i);
														} else {
															restore();
															Toast.makeText(MyTask_Actions.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
														}
													}
												});
											}
										} else {
											restore();
										}
									} else {
										restore();
										Toast.makeText(MyTask_Actions.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					})
					.setNegativeButton(getString(R.string.my_task_actions_doNotDeleted), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int idx) {
							restore();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							restore();
						}
					})
					.show();
		}

		// When the user press Cancel button
		if (deleteButtonStatus.equals("Cancel")) {
			// Same query-and-update shape as the delete flow, but the new status is "Cancel &
			// refund" and a refund record follows.
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.warning))
					.setMessage(getString(R.string.my_task_actions_cancelMessage))
					.setPositiveButton(getString(R.string.yeah), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int idx) {
							ParseQuery<ParseObject> queryDelete = ParseQuery.getQuery("Task");
							queryDelete.whereEqualTo("objectId", taskId);
							queryDelete.setLimit(1);
							queryDelete.findInBackground(new FindCallback<ParseObject>() {
								@Override
								public void done(List<ParseObject> objects, ParseException e) {
									if (e == null) {
										if (objects.size() > 0) {
											for (final ParseObject myTask : objects) {
												myTask.put("Status", "Cancel & refund");
												myTask.saveInBackground(new SaveCallback() {
													@Override
													public void done(ParseException e) {
														if (e == null) {
															// The refund record is written only after the task's
															// new status has saved. If that save fails, no
															// refund record is created.
															final ParseObject refund = new ParseObject("PaymentsRefund");
															// Stores the current user's object id, the task id,
															// the up-front amount exactly as received in the
															// intent, and the status "To process".
															refund.put("currentUser", ParseUser.getCurrentUser().getObjectId());
															refund.put("taskId", taskId);
															refund.put("PaidUpFront", paidAmountUpFront);
															refund.put("PaymentStatus", "To process");
															refund.saveInBackground(new SaveCallback() {
																@Override
																public void done(ParseException e) {
																	if (e == null) {
																		restore();
																		Toast.makeText(MyTask_Actions.this, getString(R.string.my_task_actions_cancelConfirmation), Toast.LENGTH_LONG).show();
																		Intent i = new Intent(getApplicationContext(), Main.class);
																		startActivity(i);
																	} else {
																		restore();
																		Toast.makeText(MyTask_Actions.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
																	}
																}
															});
														} else {
															restore();
															Toast.makeText(MyTask_Actions.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
														}
													}
												});
											}
										} else {
											restore();
										}
									} else {
										restore();
										Toast.makeText(MyTask_Actions.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					})
					.setNegativeButton(getString(R.string.my_task_actions_doNotCancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int idx) {
							restore();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							restore();
						}
					})
					.show();
		}
	}

	/**
	 * Used when there are no offers to load: it fetches the task by objectId and stores its
	 * Status. Errors and an empty result leave taskStatus unchanged, so release keeps refusing. It
	 * runs without pause, so the screen stays usable meanwhile.
	 */
	public void statusOfTask() {
		ParseQuery<ParseObject> queryStatus = ParseQuery.getQuery("Task");
		queryStatus.whereEqualTo("objectId", taskId);
		queryStatus.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					if (objects.size() > 0) {
						for (final ParseObject task : objects) {
							taskStatus = task.getString("Status");
						}
					}
				}
			}
		});
	}

	public void getOffersDetails() {
		// Recreates every offer list before the fetch so the adapter, built next, reads fresh
		// empty lists. The click listener at the end is attached at once, before any rows exist.
		pause();

		offerHandle = new ArrayList<>();
		offerAmount = new ArrayList<>();
		offerAmountType = new ArrayList<>();
		offerExperience = new ArrayList<>();
		offerUserId = new ArrayList<>();
		offerWhen = new ArrayList<>();
		offerPic = new ArrayList<>();

		myOffersList = (ListView) findViewById(R.id.offerList);
		customAdapter = new CustomAdapter();

		// Retrieve the list
		ParseQuery<ParseObject> queryOffers = ParseQuery.getQuery("Task");
		queryOffers.whereEqualTo("objectId", taskId);
		queryOffers.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					if (objects.size() > 0) {
						for (final ParseObject task : objects) {
							String numString = task.getString("numberOffers");
							taskStatus = task.getString("Status");

							// Logs the status read from the server.
							Log.d("status", taskStatus);

							// Colours the release button green only for the one status that
							// release() accepts.
							if (taskStatus.equals("Offer accepted")) {
								release.setTextColor(Color.parseColor("#00FF00"));
							}

							// numberOffers decides how many numbered field groups are read. For
							// "2", the loop reads offer1Handle, offer1Amount and so on, then the
							// offer2 fields, into rows 0 and 1.
							Integer num = Integer.parseInt(numString);

							for (int i = 1; i <= num; i++) {
								final String loopHandle = task.getString("offer" + i + "Handle");
								final String loopAmount = task.getString("offer" + i + "Amount");
								final String loopAmountType = task.getString("offer" + i + "AmountType");
								final String loopExperience = task.getString("offer" + i + "Comment");
								final String loopUserId = task.getString("offer" + i + "UserId");
								final String loopWhen = task.getString("offer" + i + "When");

								offerHandle.add(loopHandle);
								offerAmount.add(loopAmount);
								offerAmountType.add(loopAmountType);
								offerExperience.add(loopExperience);
								offerUserId.add(loopUserId);
								offerWhen.add(loopWhen);
								// A null placeholder keeps offerPic the same length as the other
								// lists, so the later download can fill its own slot by index.
								offerPic.add(null);

								// each offer's picture goes to its own row
								final int row = i - 1;
								// Offers without a stored picture skip the download and keep their
								// null slot. The continue comes after the list additions, so the
								// row itself is still kept.
								final ParseFile profileImage = (ParseFile) task.get("offer" + i + "ProfilePic");
								if (profileImage == null) {
									continue;
								}
								profileImage.getDataInBackground(new GetDataCallback() {
									@Override
									public void done(byte[] data, ParseException e) {
										if (e == null) {
											if (data != null) {
												// Downloads can finish in any order; each one writes
												// only its captured row, then resets the adapter so
												// the list redraws with the picture. A failed or
												// empty download leaves the slot null.
												offerPic.set(row, BitmapFactory.decodeByteArray(data, 0, data.length));
												myOffersList.setAdapter(customAdapter);
											}
										}
									}
								});
							}
							// Shows the text rows at once, and pictures fill in as their downloads
							// finish.
							myOffersList.setAdapter(customAdapter);
							restore();
						}
					}else{
						restore();
					}
				} else {
					// On a failed query the toast is shown and the restore after the branches
					// still unblocks the screen. On success restore runs more than once, which
					// leaves the same state.
					Toast.makeText(MyTask_Actions.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
				restore();
			}
		});

		// Passes the tapped row's offer fields, read at the same index the adapter used, together
		// with the task's own fields.
		myOffersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent i2 = new Intent(getApplicationContext(), MyTask_OfferDetails.class);
				i2.putExtra("taskTitle", taskTitle);
				i2.putExtra("taskId", taskId);
				i2.putExtra("taskType", taskType);
				i2.putExtra("taskDescription", taskDescription);

				i2.putExtra("offerHandle", offerHandle.get(i));
				i2.putExtra("offerAmount", offerAmount.get(i));
				i2.putExtra("offerAmountType", offerAmountType.get(i));
				i2.putExtra("offerExperience", offerExperience.get(i));
				i2.putExtra("offerUserId", offerUserId.get(i));
				i2.putExtra("offerWhen", offerWhen.get(i));
				startActivity(i2);
			}
		});
	}

	/**
	 * Renders one row for each entry in offerAmount from the activity's parallel lists. getItem
	 * and getItemId carry no data, so rows are identified only by position.
	 */
	class CustomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return offerAmount.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Inflates a new row on every call instead of reusing the passed view.
			View myView = getLayoutInflater().inflate(R.layout.offers_layout, null);

			TextView ol_handle = (TextView) myView.findViewById(R.id.ol_handle);
			ol_handle.setText(offerHandle.get(i));

			TextView ol_doneWhen = (TextView) myView.findViewById(R.id.ol_doneWhen);
			ol_doneWhen.setText(offerWhen.get(i));

			TextView ol_amount = (TextView) myView.findViewById(R.id.ol_amount);
			ol_amount.setText(getString(R.string.currency) + " " + offerAmount.get(i));

			TextView ol_amountType = (TextView) myView.findViewById(R.id.ol_amountType);
			// Only hourly offers get the per-hour label.
			if(offerAmountType.get(i).equals("Per hour")){
				ol_amountType.setText(getString(R.string.perHour));
			}

			ImageView ol_offerPic = (ImageView) myView.findViewById(R.id.ol_offerPic);
			// A null slot clears the image, so an offer without a downloaded picture shows none.
			ol_offerPic.setImageBitmap(offerPic.get(i));

			return myView;
		}
	}

	// Blocks touch input and shows the spinner while a background request runs
	public void pause(){
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		progressSpinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Undoes pause: it makes the window touchable again and hides the spinner. Calling it again
	 * when already restored leaves the same state.
	 */
	public void restore(){
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		progressSpinner.setVisibility(View.INVISIBLE);
	}
}
