/*
 * Shows the fees a student still owes for a chosen date, lets the user adjust the amounts and pick
 * a receiving account, then hands everything to FeeConfirmationActivity. The "user_type"
 * preference splits nearly every path. Parent and Student users fetch fees for their own logged-in
 * id. Other users first load the class-sections and the session's students, pick a section and a
 * student from two spinners, and the student pick triggers the fee fetch. Class, student, account
 * and fee data come from Volley GET requests whose JSON "code" selects success, a one-time session
 * alert, a maintenance notice or a message. Fee rows become editable amount fields whose edits
 * rewrite the rows' balances and the totals that the pay button passes on.
 */
package in.selvenex.school.managefee.payment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.DbHandler;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.Prefs;
import in.selvenex.school.R;
import in.selvenex.school.managefee.AnotherActivity;
import in.selvenex.school.models.CreateClass;
import in.selvenex.school.models.RegisteredStudent;
import in.selvenex.school.schoolnew.classsection.ClassSectionActivity;
import in.selvenex.school.schoolnew.student.StudentCreateActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeePaymentFragment extends Fragment {

	/**
	 * snackbar is the layout used as the anchor for every Snackbar in this fragment, not a
	 * Snackbar itself.
	 */
	private LinearLayout ll_account_details, ll_student_fee_list, snackbar;
	private Spinner sp_fee_payment_class, sp_fee_payment_student,
			sp_fee_payment_account_list;
	/**
	 * The selected date. It starts at today, the date picker changes it, and it is sent as the
	 * monthYear filter of every fee request.
	 */
	private Calendar cal;
	private TextView tv_fee_payment_total_amount, tv_fee_payment_no_dues,
			tv_paid_amount;
	private Button btn_fee_payment_pay_fee, btn_fee_payment_month_year;
	private String dbName;
	private SharedPreferences sp;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	private ProgressDialog progressbar;
	private Gson gson;
	private AlertDialog.Builder alert;
	/**
	 * Set after the first 503 or 511 alert, so later responses with those codes show none.
	 */
	private boolean logoutAlert;
	/**
	 * Every student of the session as returned by the server; resetStudentListSectionWise filters
	 * it down to one section.
	 */
	private ArrayList<RegisteredStudent> registeredStudentList = new ArrayList<RegisteredStudent>();
	private ArrayList<CreateClass> classListData = new ArrayList<CreateClass>();
	private Object feeSrtucture;
	private RegisteredStudent registerStudent;
	/**
	 * These three lists run in parallel and are indexed by class spinner position, one entry per
	 * section: the "class section" label, the section id and the owning class id.
	 */
	private ArrayList<String> classSectionNameList = new ArrayList<String>();
	private ArrayList<String> sectionIdList = new ArrayList<String>();
	private ArrayList<String> classIdList = new ArrayList<String>();
	/**
	 * These lists run in parallel and are indexed by student spinner position. They are rebuilt
	 * for the selected section, holding the display label, the admission id and the full record.
	 */
	private ArrayList<String> studentAdmissionNameList = new ArrayList<String>();
	private ArrayList<String> studentAdmissionIdList = new ArrayList<String>();
	/**
	 * Fee rows for the current student and date. Amount edits write back into their balances, and
	 * the list is passed as-is to the confirmation screen.
	 */
	private ArrayList<Fees> feesList = new ArrayList<Fees>();
	private ArrayList<FeeReceipt> paidFeeReceiptList = new ArrayList<>();
	private ArrayList<FeeAccount> accountListData = new ArrayList<FeeAccount>();
	/**
	 * Spinner labels with a placeholder at index 0, so account i of accountListData sits at
	 * spinner position i + 1.
	 */
	private ArrayList<String> accountHolderNameList = new ArrayList<String>();
	/**
	 * Set when an amount field holds more than its row's balance and cleared by any accepted edit.
	 * All rows share it, so it reflects only the most recent edit. While set it blocks the pay
	 * button.
	 */
	private boolean inputNumberIsGreaterToMaxNumber = false;
	/**
	 * totalAmount is the sum of due balances when the list was drawn. payingAmount is the sum
	 * after edits, and a value of zero blocks payment.
	 */
	private double totalAmount = 0, payingAmount = 0;

	private ArrayAdapter<String> studentAdapter, classAdapter, accountAdapter;
	private ArrayList<RegisteredStudent> studentAdmissionRegisterObjList = new ArrayList<RegisteredStudent>();
	/**
	 * Theme colour read in onCreate, which runs before onCreateView applies it to labels and the
	 * pay button.
	 */
	private int appColor = 0;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container nothing is inflated, and none of the view fields below
		// receives a view.
		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_fee_payment, container,
				false);

		((TextView) view.findViewById(R.id.tv_sp_fee_payment_student))
				.setTextColor(appColor);
		((TextView) view.findViewById(R.id.tv_sp_fee_payment_class))
				.setTextColor(appColor);
		((TextView) view.findViewById(R.id.tv_fee_payment_spinner_name))
				.setTextColor(appColor);
		btn_fee_payment_pay_fee = (Button) view
				.findViewById(R.id.btn_fee_payment_pay_fee);
		btn_fee_payment_pay_fee.setBackgroundColor(appColor);

		// Parent and Student users see only their own dues: no account choice, totals, pay button
		// or class and student pickers, and the amount label reads as due.
		if (sp.getString("user_type", "")
				.equalsIgnoreCase("Parent")
				|| sp.getString("user_type", "").equalsIgnoreCase(
						"Student")) {
			view.findViewById(R.id.ll_fee_payment_account_selection)
					.setVisibility(View.GONE);
			view.findViewById(R.id.ll_fee_payment_total_amount).setVisibility(
					View.GONE);
			btn_fee_payment_pay_fee.setVisibility(View.GONE);
			view.findViewById(R.id.ll_fee_payment_fragment_select_class_student)
					.setVisibility(View.GONE);
			TextView amountNameDueOrPaid = (TextView) view
					.findViewById(R.id.tv_fee_payment_name_due_or_paid);
			amountNameDueOrPaid.setText(getString(R.string.due_amount));
			amountNameDueOrPaid.setTextColor(appColor);
		} else {
			// Other users can pay only when the launching intent grants it. Otherwise the account
			// choice and pay button stay hidden, but the totals still show.
			boolean isPermissionForPayment = getActivity().getIntent()
					.getBooleanExtra("isPermissionForPayment", false);
			view.findViewById(R.id.ll_fee_payment_account_selection)
					.setVisibility(
							isPermissionForPayment ? View.VISIBLE : View.GONE);
			btn_fee_payment_pay_fee
					.setVisibility(isPermissionForPayment ? View.VISIBLE
							: View.GONE);
			view.findViewById(R.id.ll_fee_payment_total_amount).setVisibility(
					View.VISIBLE);
		}
		tv_fee_payment_no_dues = (TextView) view
				.findViewById(R.id.tv_fee_payment_no_dues);
		ll_account_details = (LinearLayout) view
				.findViewById(R.id.ll_account_details);
		ll_student_fee_list = (LinearLayout) view
				.findViewById(R.id.ll_fee_payment_student_fee_list);
		snackbar = (LinearLayout) view.findViewById(R.id.ll_fee_payment);
		tv_fee_payment_total_amount = (TextView) view
				.findViewById(R.id.tv_fee_payment_total_amount);
		tv_paid_amount = (TextView) view
				.findViewById(R.id.tv_fee_payment_paid_amount);
		sp_fee_payment_account_list = (Spinner) view
				.findViewById(R.id.sp_fee_payment_account_list);

		sp_fee_payment_class = (Spinner) view
				.findViewById(R.id.sp_fee_payment_class);

		sp_fee_payment_student = (Spinner) view
				.findViewById(R.id.sp_fee_payment_student);
		sp_fee_payment_student
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedView,
							int position, long id) {

						// Each student pick reloads that student's fees for the date held in cal.
						getFeeSrtucture();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		sp_fee_payment_class
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedView,
							int position, long id) {

						// Stores the chosen section and class so setUpClassSpinner can restore the
						// same section later. The position indexes the parallel id lists built
						// there.
						sp.edit()
								.putString("LAST_USED_SECTION_ID",
										sectionIdList.get(position))
								.putString("LAST_USED_CLASS_ID",
										classIdList.get(position)).commit();
						resetStudentListSectionWise(sectionIdList.get(position));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		btn_fee_payment_pay_fee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// An amount larger than its balance blocks payment before any account check is
				// made.
				if (inputNumberIsGreaterToMaxNumber) {

					Snackbar
							.make(snackbar,
									getString(R.string.should_not_be_greater_than_balance_ammount),
									Snackbar.LENGTH_LONG)
							.setAction(R.string.retry,
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
										}
									}).show();

				} else {

					// Position 0 is the placeholder entry, so it counts as no account chosen, the
					// same as an empty account list.
					if (accountListData.size() == 0
							|| sp_fee_payment_account_list
									.getSelectedItemPosition() == 0) {
						sp_fee_payment_account_list.setFocusable(true);
						TextView errorText = (TextView) sp_fee_payment_account_list
								.getSelectedView();
						// No adapter yet (the account list has not loaded) means no view.
						if (errorText != null) errorText.setError(getString(R.string.select_account));
						// With accounts loaded, the user only needs to choose one. With none,
						// showSnack points to the first missing setup step.
						if (accountListData.size() > 0)
						{
							Snackbar
									.make(snackbar,
											getString(R.string.select_account),
											Snackbar.LENGTH_LONG)
									.setAction(R.string.retry,
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
												}
											}).show();
						} else {
							showSnack();
						}
					} else {
						payFee();
					}
				}
			}
		});

		btn_fee_payment_month_year = (Button) view
				.findViewById(R.id.btn_fee_payment_month_year);
		btn_fee_payment_month_year
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clickedView) {
						// The picker opens on the date currently held in cal. Its listener updates
						// cal and refetches fees.
						DatePickerDialog dp = new DatePickerDialog(
								getActivity(), myDateListener, cal
										.get(Calendar.YEAR), cal
										.get(Calendar.MONTH), cal
										.get(Calendar.DAY_OF_MONTH));
						dp.setCancelable(false);
						dp.setTitle(getString(R.string.select_date));
						dp.show();

					}
				});

		setHasOptionsMenu(true);

		return view;
	}

	/**
	 * Starts FeeConfirmationActivity with the edited fee rows, today's date, the chosen account
	 * and the student, unless nothing is left to pay.
	 */
	private void payFee() {
		Log.e("payingAmount", payingAmount + "  devtag");
		// payingAmount is the truncated sum of due balances from calculateAmount or showFeeList.
		// Zero means there is nothing to pay.
		if (payingAmount == 0) {

			Snackbar
					.make(snackbar,
							getString(R.string.fees_not_available) + " "
									+ getString(R.string.to_pay) + " !",
							Snackbar.LENGTH_LONG)
					.setAction(R.string.retry, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					}).show();

		} else {

			if (sp.getString("user_type", "").equalsIgnoreCase(
					"Parent")
					|| sp.getString("user_type", "").equalsIgnoreCase(
							"Student")) {
				// Parent and Student users send the student parsed from the stored StudentData,
				// with its admission id replaced by the logged-in id. If no record was parsed,
				// nothing starts.
				if (registerStudent != null) {
					registerStudent.setAdmissionId(sp
							.getString("loggedUserID", "not found"));
					// The date is today as day, English short month name and four-digit year,
					// regardless of device locale. The account index is the spinner position minus
					// 1 to skip the placeholder; the click handler has already ruled out position
					// 0.
					startActivity(new Intent(getActivity(),
							FeeConfirmationActivity.class)
							.putExtra("isNotPaid", true)
							.putExtra("feeList", feesList)
							.putExtra(
									"date",
									new SimpleDateFormat("dd-MMM-yyyy",
											Locale.ENGLISH).format(Calendar
											.getInstance(Locale.ENGLISH)
											.getTime()))
							.putExtra("accountObj",
									accountListData
											.get(sp_fee_payment_account_list
													.getSelectedItemPosition() - 1))
							.putExtra("registerStudentObj", registerStudent));
				}

			} else {
				Log.e("Position", sp_fee_payment_student
						.getSelectedItemPosition()
						+ " devtag");
				// Other users send the record at the student spinner's position, which indexes
				// studentAdmissionRegisterObjList as built for the current section.
				startActivity(new Intent(getActivity(),
						FeeConfirmationActivity.class)
						.putExtra("isNotPaid", true)
						.putExtra("feeList", feesList)
						.putExtra("date",
								new SimpleDateFormat("dd-MMM-yyyy",
										Locale.ENGLISH).format(Calendar
										.getInstance(Locale.ENGLISH).getTime()))
						.putExtra(
								"accountObj",
								accountListData
										.get(sp_fee_payment_account_list
												.getSelectedItemPosition() - 1))
						.putExtra(
								"registerStudentObj",
								studentAdmissionRegisterObjList.get(sp_fee_payment_student
										.getSelectedItemPosition())));
			}
			getActivity().overridePendingTransition(R.anim.nothing,R.anim.enter);

		}
	}

	/**
	 * Rebuilds the three student lists from registeredStudentList for one section id, compared
	 * ignoring case, and gives the student spinner a new adapter. Labels read as the name followed
	 * by the admission number in brackets.
	 */
	private void resetStudentListSectionWise(String sectionId) {
		studentAdmissionIdList = new ArrayList<String>();
		studentAdmissionNameList = new ArrayList<String>();
		studentAdmissionRegisterObjList = new ArrayList<>();
		Log.e("devtag", sectionId+" devtag");
		for (RegisteredStudent registeredStudent : registeredStudentList) {
			if (registeredStudent.getSectionId().equalsIgnoreCase(sectionId)) {
				studentAdmissionNameList.add(registeredStudent.getStudentName()
						+ " (" + registeredStudent.getAdmissionNo() + ")");
				studentAdmissionIdList.add(registeredStudent.getAdmissionId());
				studentAdmissionRegisterObjList.add(registeredStudent);
				Log.e("devtag", registeredStudent.getStudentName()
						+ " (" + registeredStudent.getAdmissionNo() + ")"+registeredStudent.getAdmissionId()+" devtag");
			}
		}
		// With no student in the section, the fee fetch runs at once. Its validity check fails,
		// which clears the rows and shows the setup hint. Otherwise fees are fetched through the
		// student spinner's selection listener.
		if (studentAdmissionIdList.size() == 0) {
			getFeeSrtucture();
		}

		studentAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, studentAdmissionNameList);
		studentAdapter
				.setDropDownViewResource(R.layout.myspinner_dropdown_item);
		sp_fee_payment_student.setAdapter(studentAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every later step reads these: preferences, the date, the database name sent with every
		// request, and the shared progress dialog.
		sp = Prefs.with(getActivity()).getSharedPreferences();
		cal = Calendar.getInstance();
		appColor = Config.getAppColor(getActivity(),false);
		gson = new Gson();
		dbName = sp.getString("organization_name", "");
		progressbar = new ProgressDialog(getActivity());
		progressbar.setCancelable(false);
		progressbar.setMessage(getString(R.string.please_wait));
		alert = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alert.setCancelable(false);

		// When connectivity returns, reloads only the lists that are still empty; Parent and
		// Student users never load classes or students. It is registered in onResume and removed
		// in onPause.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase("internetAvailable")) {

					Log.e("internet", "available");

					if (!sp.getString("user_type", "").equalsIgnoreCase(
							"Parent")
							&& !sp.getString("user_type", "")
									.equalsIgnoreCase("Student")) {

						if (classListData.size() == 0) {
							getClassListFromServer();
						}

						if (registeredStudentList.size() == 0) {
							getRegisteredStudentListFromServer();
						}

					}

					if (accountListData.size() == 0) {
						getAccountListFromServer();
					}

				}
			}
		};
	}

	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Loads run only on a fresh start, not when state is being restored.
		if (savedInstanceState == null) {

			if (!sp.getString("user_type", "").equalsIgnoreCase(
					"Parent")
					&& !sp.getString("user_type", "")
							.equalsIgnoreCase("Student")) {

				if (classListData.size() == 0) {
					getClassListFromServer();
				}

				if (registeredStudentList.size() == 0) {
					getRegisteredStudentListFromServer();
				}

			} else {
				// Parent and Student users fetch fees directly. Their student record is the first
				// result in the StudentData JSON kept in preferences.
				getFeeSrtucture();
				if (!sp.getString("StudentData", "").equalsIgnoreCase("")) {
					RegisteredStudent registeredStudentData = gson.fromJson(
							sp.getString("StudentData", ""),
							new TypeToken<RegisteredStudent>() {
							}.getType());
					registerStudent = registeredStudentData.getResult().get(0);
				}

			}

			// Accounts are fetched for every user type. setUpAccountSpinner fills the spinner when
			// they arrive.
			getAccountListFromServer();
			Date dNew = new Date();
			dNew.setYear(cal.get(Calendar.YEAR));
			dNew.setMonth(cal.get(Calendar.MONTH));
			dNew.setDate(cal.get(Calendar.DAY_OF_MONTH));
			btn_fee_payment_month_year.setText(Config.monthYear.format(dNew)
					+ " " + cal.get(Calendar.YEAR));

		}

	}

	/**
	 * Fetches the classes with their sections for the current session. On code 200 it replaces
	 * classListData and rebuilds the class spinner.
	 */
	private void getClassListFromServer() {
		progressbar.show();
		// Every URL in this fragment is HostName plus applicationVersionName plus a script name,
		// with the database name and other values as query parameters.
		String url = sp.getString("HostName", "Not Found")
				+ sp.getString("applicationVersionName", "Not Found")
				+ "ClassApi.php?" + "databaseName=" + dbName + "&"
				+ "action=join&" + "session="
				+ sp.getString("session", "");
		Log.d("fetchClassList", url);
		StringRequest postReq = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						DbHandler.longInfo(response);
						Log.e("getClassData", response);
						progressbar.cancel();
						try {
							JSONObject jsonResponse = new JSONObject(response);
							if (jsonResponse.optInt("code") == 200) {

								CreateClass createClass = gson
										.fromJson(response,
												new TypeToken<CreateClass>() {
												}.getType());

								classListData = createClass.getResult();
								setUpClassSpinner();

							} else if (jsonResponse.optString("code")
									.equalsIgnoreCase("503")
									|| jsonResponse.optString("code")
											.equalsIgnoreCase("511")) {
								// The 503 or 511 alert is shown only once per fragment, and not
								// while the activity is finishing.
								if (!logoutAlert
										& !getActivity().isFinishing()) {
									Config.responseVolleyHandlerAlert(
											getActivity(), jsonResponse
													.optInt("code") + "",
											jsonResponse.optString("message"));
									logoutAlert = true;
								}
							} else if (jsonResponse.optString("code")
									.equalsIgnoreCase("502")) {

								Config.responseSnackBarHandler(
										getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min),
										snackbar);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Config.responseVolleyErrorHandler(getActivity(), new ParseError(e), snackbar);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						Log.e("getClassData", error.toString());
						progressbar.cancel();
						Config.responseVolleyErrorHandler(getActivity(), error,
								snackbar);

					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new LinkedHashMap<String, String>();
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				return super.getHeaders();
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new LinkedHashMap<>(); 
				return params;
			}
		};

		// Volley's default timeout, so a server that never answers ends in an error.
		postReq.setRetryPolicy(new DefaultRetryPolicy(
				DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// The fragment's tag lets onSaveInstanceState and onDetach cancel this request.
		postReq.setTag(getTag());
		AppRequestQueueController.getInstance(getActivity()).addToRequestQueue(
				postReq);
	}

	/**
	 * Creates one spinner entry per section and reselects the last-used section. Example: class A
	 * with sections X and Y plus class B with Z give labels "A X", "A Y", "B Z", class ids A, A, B
	 * and section ids X, Y, Z. A stored section id Y selects position 1; an unknown id leaves
	 * position 0.
	 */
	private void setUpClassSpinner() {
		if (sp_fee_payment_class != null) {
			classSectionNameList = new ArrayList<String>();
			sectionIdList = new ArrayList<String>();
			classIdList = new ArrayList<>();
			int int_position = 0, i = 0;

			for (CreateClass data : classListData) {
				for (CreateClass sectionData : data.getSectionList()) {
					classIdList.add(data.getClassId());
					classSectionNameList.add(data.getClassName() + " "
							+ sectionData.getSectionName());
					sectionIdList.add(sectionData.getSectionId());
					if (sp.getString("LAST_USED_SECTION_ID", "")
							.equalsIgnoreCase(sectionData.getSectionId())) {
						int_position = i;
					}
					i++;

				}

			}

			classAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, classSectionNameList);
			classAdapter
					.setDropDownViewResource(R.layout.myspinner_dropdown_item);
			sp_fee_payment_class.setAdapter(classAdapter);
			// Guarded because an empty adapter has no position to select.
			if (classSectionNameList.size() > 0) {
				sp_fee_payment_class.setSelection(int_position);
			}
		}
	}

	/**
	 * Retrieve Student List
	 */
	public void getRegisteredStudentListFromServer() {

		progressbar.show();

		// The session filter goes out as a JSON object in the data query parameter.
		Map<String, String> filterMap = new LinkedHashMap<>();
		filterMap.put("Session", sp.getString("session", ""));

		String url = sp.getString("HostName", "Not Found")
				+ sp.getString("applicationVersionName", "Not Found")
				+ "StudentRegistrationApi.php?" + "databaseName=" + dbName
				+ "&action=studentParentGet&" + "data="
				+ new JSONObject(filterMap);

		Log.e("studentFetUrl", url);

		StringRequest req = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						DbHandler.longInfo(response);
						Log.e("getStudentData", response);
						progressbar.cancel();
						JSONObject jresponse;
						try {

							jresponse = new JSONObject(response);

							if (jresponse.optInt("code") == 200) {

								RegisteredStudent registeredStudent = gson
										.fromJson(
												response,
												new TypeToken<RegisteredStudent>() {
												}.getType());

								registeredStudentList = registeredStudent
										.getResult();
								// Classes and students load independently. If classes arrived
								// first, the student list is built here for the selected section.
								// Otherwise the class spinner's listener builds it once classes
								// arrive.
								if (sectionIdList.size() > 0) {
									resetStudentListSectionWise(sectionIdList
											.get(sp_fee_payment_class
													.getSelectedItemPosition()));
								}

							} else if (jresponse.optString("code")
									.equalsIgnoreCase("503")
									|| jresponse.optString("code")
											.equalsIgnoreCase("511")) {
								if (!logoutAlert
										& !getActivity().isFinishing()) {
									Config.responseVolleyHandlerAlert(
											getActivity(), jresponse
													.optInt("code") + "",
											jresponse.optString("message"));
									logoutAlert = true;
								}
							} else if (jresponse.optString("code")
									.equalsIgnoreCase("502")) {

								Config.responseSnackBarHandler(
										getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min),
										snackbar);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Config.responseVolleyErrorHandler(getActivity(), new ParseError(e), snackbar);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						Log.e("getStudentData", error.toString());
						progressbar.cancel();
						Config.responseVolleyErrorHandler(getActivity(),
								error, snackbar);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				Map<String, String> volleyheaders = new LinkedHashMap<String, String>();
				volleyheaders.put("Content-Type",
						"application/x-www-form-urlencoded");
				return super.getHeaders();
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new LinkedHashMap<String, String>();
				return params;
			}
		};

		req.setRetryPolicy(new DefaultRetryPolicy(
				DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		req.setTag(getTag());
		AppRequestQueueController.getInstance(getActivity()).addToRequestQueue(
				req);

	}

	/**
	 * Parent and Student fees are refetched on every resume, and any list still empty is requested
	 * again.
	 */
	public void onResume() {
		LocalBroadcastManager
				.getInstance(getActivity())
				.registerReceiver(
						mRegistrationBroadcastReceiver,
						new IntentFilter(
								"internetAvailable"));

		if (!sp.getString("user_type", "").equalsIgnoreCase(
				"Parent")
				&& !sp.getString("user_type", "").equalsIgnoreCase(
						"Student")) {

			if (registeredStudentList.size() == 0) {
				getRegisteredStudentListFromServer();
			}

			if (classListData.size() == 0) {
				getClassListFromServer();
			}

		} else {
			getFeeSrtucture();
			if (!sp.getString("StudentData", "").equalsIgnoreCase("")) {
				RegisteredStudent registeredStudentData = gson.fromJson(
						sp.getString("StudentData", ""),
						new TypeToken<RegisteredStudent>() {
						}.getType());
				registerStudent = registeredStudentData.getResult().get(0);
			}
		}
		if (accountListData.size() == 0) {
			getAccountListFromServer();
		}
		super.onResume();
	}

	// onPause of the activity this will call
	@Override
	public void onPause() {
		// Paired with the registration in onResume, so connectivity broadcasts are handled only
		// while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mRegistrationBroadcastReceiver);
		super.onPause();
	}

	public DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {

			// The picked date becomes the filter for the next fee request, so fees are refetched
			// right after the label changes.
			cal.set(year, month, dayOfMonth);
			Date dNew = cal.getTime();
			dNew.setYear(cal.get(Calendar.YEAR));
			dNew.setMonth(cal.get(Calendar.MONTH));
			dNew.setDate(cal.get(Calendar.DAY_OF_MONTH));
			btn_fee_payment_month_year.setText(Config.monthYear.format(dNew)
					+ " " + year);

			getFeeSrtucture();
		}

	};

	/**
	 * Retrieve Fee Srtucture List
	 */
	public void getFeeSrtucture() {
		// Old rows are dropped first, so a failed or rejected request leaves an empty list rather
		// than the previous student's fees.
		feesList = new ArrayList<>();
		paidFeeReceiptList = new ArrayList<>();
		Map<String, String> filterMap = new LinkedHashMap<>();

		boolean valid = false;
		if (sp.getString("user_type", "").equalsIgnoreCase(
				"Parent")
				|| sp.getString("user_type", "").equalsIgnoreCase(
						"Student")) {
			filterMap.put("admissionId",
					sp.getString("loggedUserID", "not found"));
			valid = true;
		} else {
			// Other users need both a section and a student. The admission id comes from the
			// student spinner's current position.
			if (classSectionNameList.size() > 0
					&& studentAdmissionIdList.size() > 0) {
				valid = true;
				filterMap.put("admissionId", studentAdmissionIdList
						.get(sp_fee_payment_student.getSelectedItemPosition()));
			} else {
				valid = false;
			}
		}

		if (valid) {
			progressbar.show();

			filterMap.put("session", sp.getString("session", ""));
			// The date goes out as day-month-year without zero padding, with + 1 because Calendar
			// months start at 0. Day 5 with Calendar.MONTH 2 gives "5-3-" followed by the year.
			filterMap.put("monthYear", cal.get(Calendar.DAY_OF_MONTH) + "-"
					+ (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.YEAR));

			Map<String, Object> jsonParams = new LinkedHashMap<>();
			// The request data is {"filter": {...}} holding admissionId, session and monthYear, in
			// insertion order.
			jsonParams.put("filter", new JSONObject(filterMap));

			String url = sp.getString("HostName", "Not Found")
					+ sp.getString("applicationVersionName", "Not Found")
					+ "FeesPayment.php?" + "databaseName=" + dbName + "&"
					+ "data=" + new JSONObject(jsonParams);

			Log.e("studentFeeUrl", url);

			StringRequest req = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							DbHandler.longInfo(response);
							Log.e("getStudentData", response);
							progressbar.cancel();
							JSONObject jresponse;
							try {

								jresponse = new JSONObject(response);

								if (jresponse.optInt("code") == 200) {

									Fees fees = gson.fromJson(response,
											new TypeToken<Fees>() {
											}.getType());

									Fees data = fees.getResult();

									// Both lists come from the result object. showFeeList then
									// redraws rows and totals from feesList.
									feesList = data.getFees();
									paidFeeReceiptList = data
											.getPaidFeeReciept();
									showFeeList();

									Log.e("feeList", feesList.size() + " devtag");
									Log.e("paidFeeReceiptList",
											paidFeeReceiptList.size()
													+ " devtag");

								} else if (jresponse.optString("code")
										.equalsIgnoreCase("503")
										|| jresponse.optString("code")
												.equalsIgnoreCase("511")) {
									if (!logoutAlert
											& !getActivity().isFinishing()) {
										Config.responseVolleyHandlerAlert(
												getActivity(), jresponse
														.optInt("code") + "",
												jresponse.optString("message"));
										logoutAlert = true;
									}
								} else if (jresponse.optString("code")
										.equalsIgnoreCase("502")) {

									Config.responseSnackBarHandler(
											getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min),
											snackbar);
								} else {

									// For any other code the rows are cleared, since feesList was
									// already emptied above, and the server's message is shown.
									paidFeeReceiptList = new ArrayList<>();
									showFeeList();

									Snackbar
											.make(snackbar,
													jresponse
															.optString("message"),
													Snackbar.LENGTH_LONG)
											.setAction(
													R.string.retry,
													new View.OnClickListener() {
														@Override
														public void onClick(
																View view) {
														}
													}).show();
								}

							} catch (JSONException e) {
								e.printStackTrace();
								Config.responseVolleyErrorHandler(getActivity(), new ParseError(e), snackbar);
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							Log.e("getStudentData", error.toString());
							progressbar.cancel();
							Config.responseVolleyErrorHandler(getActivity(),
									error, snackbar);
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {

					Map<String, String> volleyheaders = new LinkedHashMap<String, String>();
					volleyheaders.put("Content-Type",
							"application/x-www-form-urlencoded");
					return super.getHeaders();
				}

				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> params = new LinkedHashMap<String, String>();
					return params;

				}
			};

			req.setRetryPolicy(new DefaultRetryPolicy(
					DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			// Fee requests share one fixed tag. Any pending one is cancelled before the new one is
			// queued, so only the newest selection's response arrives. This tag is separate from
			// the fragment tag cancelled in onSaveInstanceState; onDetach cancels both.
			String GETSTUDENTFEE = "getFeePayment";
			req.setTag(GETSTUDENTFEE);
			AppRequestQueueController.getInstance(getActivity())
					.cancelRequestByTag(GETSTUDENTFEE);
			AppRequestQueueController.getInstance(getActivity())
					.addToRequestQueue(req, GETSTUDENTFEE);

		} else {
			// Without a valid student, showFeeList takes its invalid branch and showSnack names
			// what to create first.
			showFeeList();
			showSnack();
		}
	}

	/**
	 * Redraws one row per Due fee, grouped by monthYear in first-seen order, and recomputes both
	 * totals from the rows' balances. It does nothing until the view exists.
	 */
	private void showFeeList() {
		if (ll_student_fee_list != null) {
			progressbar.show();
			payingAmount = 0;
			totalAmount = 0;
			boolean valid = false;
			if (sp.getString("user_type", "").equalsIgnoreCase(
					"Parent")
					|| sp.getString("user_type", "").equalsIgnoreCase(
							"Student")) {
				valid = true;
			} else {
				if (classSectionNameList.size() > 0
						&& studentAdmissionIdList.size() > 0) {
					valid = true;
				} else {
					valid = false;
				}
			}
			if (valid) {
				ll_account_details.setVisibility(View.VISIBLE);
				ll_student_fee_list.removeAllViews();
				ArrayList<String> monthList = new ArrayList<String>();
				boolean isFeePaid = true;

				// An empty fee list hides the details and reports no fees. Both totals below then
				// read 0.
				if (feesList.size() == 0) {

					ll_account_details.setVisibility(View.GONE);
					isFeePaid = true;
					Snackbar
							.make(snackbar,
									getString(R.string.fees_not_available),
									Snackbar.LENGTH_LONG)
							.setAction(R.string.retry,
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
										}
									}).show();
				} else {
					isFeePaid = true;
					for (Fees fee : feesList) {
						// Each month is handled once, at its first row. filter then gathers every
						// row of that month, including rows that appear later in the list.
						if (!monthList.contains(fee.getMonthYear())) {
							monthList.add(fee.getMonthYear());

							ArrayList<Fees> list_latest = filter(feesList,
									fee.getMonthYear());

							// Month Name
							boolean isFirstTime = true;
							for (Fees s : list_latest) {
								if (s.getFeeStatus().equalsIgnoreCase("Due")) {
									View inflatedLayout = getActivity()
											.getLayoutInflater()
											.inflate(
													R.layout.item_add_manage_fee,
													null);

									// Only the first Due row of a month carries the heading. An
									// empty monthYear shows the fee frequency instead.
									if (isFirstTime) {
										TextView tv_item_month_name = (TextView) inflatedLayout
												.findViewById(R.id.tv_item_month_name);

										String month = "";
										if (s.getMonthYear() != null
												&& !s.getMonthYear()
														.equalsIgnoreCase("")) {
											month = s.getMonthYear();
										} else {
											month = s.getFeeTypeFrequency();
										}
										tv_item_month_name.setText(month);
										tv_item_month_name
												.setVisibility(View.VISIBLE);
										isFirstTime = false;
									}

									TextView tv_item_fee_name = (TextView) inflatedLayout
											.findViewById(R.id.tv_item_fee_name);
									tv_item_fee_name
											.setText(s.getFeeTypeName());
									tv_item_fee_name.setTextColor(appColor);
									final EditText et_item_amount = (EditText) inflatedLayout
											.findViewById(R.id.et_item_amount);
									et_item_amount
											.setText(s.getAmountBalance());
									// An empty balance becomes "0" so the watcher's comparison can
									// parse it.
									final String maxAmount = ""
											+ (s.getAmountBalance()
													.equalsIgnoreCase("") ? 0
													: s.getAmountBalance());
									// Any Due row, even one with a zero balance, counts as unpaid
									// and keeps the no-dues label hidden.
									isFeePaid = false;

									if (s.getAmountBalance() != null
											&& !s.getAmountBalance()
													.equalsIgnoreCase("")) {
										// Balances are truncated to whole units before summing:
										// "1250.75" adds 1250 to both totals.
										totalAmount += (long) Double
												.parseDouble(s
														.getAmountBalance());
										payingAmount += (long) Double
												.parseDouble(s
														.getAmountBalance());

									}
									if (sp.getString("user_type", "")
											.equalsIgnoreCase(
													"Parent")
											|| sp.getString("user_type", "")
													.equalsIgnoreCase(
															"Student")) {
										// Parent and Student users see the balance read-only.
										et_item_amount.setTextColor(getResources().getColor(R.color.black));
										et_item_amount.setEnabled(false);
									}
									// Stores the normalised balance back in the row, so an empty
									// one becomes "0".
									s.setAmountBalance(maxAmount);
									final Fees feeItem = s;
									// The watcher is added after the initial setText, so filling
									// the field does not count as an edit.
									et_item_amount
											.addTextChangedListener(new TextWatcher() {

												@Override
												public void onTextChanged(
														CharSequence s,
														int start,
														int before, int count) {
													String defaultValue = "0";
													// Text with no digit yet ("", "." or "-") counts as 0.
													String feeAmount = ""
															+ (s.toString()
																	.matches("-?\\.?") ? defaultValue
																	: s.toString());
													// The limit is the original balance, truncated. With
													// "1250.75", typing 1250 is accepted, but 1250.5
													// sets the flag and leaves the row's balance
													// unchanged.
													if (((long) Double
															.parseDouble(maxAmount)) < Double
															.parseDouble(feeAmount)) {
														inputNumberIsGreaterToMaxNumber = true;
														et_item_amount
																.setError(getString(R.string.should_not_be_greater_than_balance_ammount)
																		+ " i.e. "
																		+ maxAmount);

													} else {
														// Accepted input replaces the row's balance, which
														// calculateAmount sums and payFee sends on.
														feeItem.setAmountBalance(feeAmount);
														inputNumberIsGreaterToMaxNumber = false;
													}

												}

												@Override
												public void beforeTextChanged(
														CharSequence s,
														int start, int count,
														int after) {

												}

												@Override
												public void afterTextChanged(
														Editable s) {

													// Runs after every keystroke, so the payable total
													// always matches the accepted edits.
													calculateAmount();

												}
											});

									inflatedLayout.setPadding(5, 0, 5, 0);

									ll_student_fee_list.addView(inflatedLayout);
								}
							}
						}

					}
				}
				// The total field shows payingAmount and the other label shows totalAmount. Both
				// are equal until a field is edited.
				tv_fee_payment_total_amount.setText("" + payingAmount);
				tv_paid_amount.setText("" + totalAmount);
				// No-dues appears only when there are no Due rows at all.
				if ((payingAmount == 0 && isFeePaid)) {
					tv_fee_payment_no_dues.setVisibility(View.VISIBLE);

					Snackbar
							.make(snackbar,
									getString(R.string.fees_not_available)
											+ " "
											+ getString(R.string.to_pay) + " !",
									Snackbar.LENGTH_LONG)
							.setAction(R.string.retry,
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
										}
									}).show();
				} else {
					tv_fee_payment_no_dues.setVisibility(View.GONE);
				}
			} else {

				// Reached from getFeeSrtucture, feesList is empty here, so calculateAmount shows
				// 0.
				ll_account_details.setVisibility(View.GONE);
				ll_student_fee_list.removeAllViews();
				calculateAmount();
				showSnack();
			}

			progressbar.dismiss();
		}

	}

	/**
	 * For users other than Parent and Student, points to the first missing prerequisite in order:
	 * classes, then students, then fee accounts. Each action opens the matching creation screen
	 * and closes this activity only when the stored permission flag is true; otherwise a toast
	 * names the missing permission.
	 */
	private void showSnack() {

		if (!sp.getString("user_type", "").equalsIgnoreCase(
				"Parent")
				&& !sp.getString("user_type", "").equalsIgnoreCase(
						"Student")) {

			Snackbar snackbar;
			if (classSectionNameList.size() == 0) {
				snackbar = Snackbar
						.make(this.snackbar,
								getString(R.string.classes_not_available),
								Snackbar.LENGTH_LONG)
						.setAction(getString(R.string.create_class),
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {

										if (!sp.getBoolean(
												"CREATE_CLASS_SECTION_PERMISSION",
												false)) {
											Toast
													.makeText(
															getActivity(),
															"Permission not available : CREATE CLASS SECTION !",
															Toast.LENGTH_SHORT)
													.show();
										} else {
											startActivity(new Intent(
													getActivity(),
													ClassSectionActivity.class));
											getActivity().finish();
											getActivity().overridePendingTransition(R.anim.enter,R.anim.nothing);
										}

									}
								});

				// 5000 ms replaces the LENGTH_LONG given to make.
				snackbar.setDuration(5000);
				View snackbarview = snackbar.getView();
				snackbarview.setBackgroundColor(getResources().getColor(
						R.color.bottomTabSelector));
				snackbar.setActionTextColor(getResources().getColor(
						android.R.color.holo_red_dark));
				snackbar.show();

			} else if (studentAdmissionIdList.size() == 0) {

				snackbar = Snackbar
						.make(this.snackbar,
								getString(R.string.students_not_available),
								Snackbar.LENGTH_LONG)
						.setAction(getString(R.string.create_student),
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {

										if (!sp.getBoolean(
												"CREATE_STUDENT_PERMISSION",
												false)) {
											Toast
													.makeText(
															getActivity(),
															"Permission not available : CREATE STUDENT !",
															Toast.LENGTH_SHORT)
													.show();
										} else {
											startActivity(new Intent(
													getActivity(),
													StudentCreateActivity.class));
											getActivity().finish();
											getActivity().overridePendingTransition(R.anim.enter,R.anim.nothing);
										}
									}
								});

				snackbar.setDuration(5000);
				View snackbarview = snackbar.getView();
				snackbarview.setBackgroundColor(getResources().getColor(
						R.color.bottomTabSelector));
				snackbar.setActionTextColor(getResources().getColor(
						android.R.color.holo_red_dark));
				snackbar.show();
			} else if (accountListData.size() == 0) {

				snackbar = Snackbar
						.make(this.snackbar,
								getString(R.string.account_list_not_available),
								Snackbar.LENGTH_LONG)
						.setAction(getString(R.string.fee_account),
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										if (!sp.getBoolean(
												"CREATE_FEE_ACCOUNT_PERMISSION",
												false)) {
											Toast
													.makeText(
															getActivity(),
															"Permission not available : CREATE FEE ACCOUNT !",
															Toast.LENGTH_SHORT)
													.show();
										} else {
											startActivity(new Intent(
													getActivity(),
													AnotherActivity.class)
													.putExtra("id",
															"feeAccount"));
											getActivity().finish();
											getActivity().overridePendingTransition(R.anim.enter,R.anim.nothing);
										}
									}
								});

				snackbar.setDuration(5000);
				View snackbarview = snackbar.getView();
				snackbarview.setBackgroundColor(getResources().getColor(
						R.color.bottomTabSelector));
				snackbar.setActionTextColor(getResources().getColor(
						android.R.color.holo_red_dark));
				snackbar.show();
			}

		}

	}

	/**
	 * Sums the truncated balances of Due rows into payingAmount; totalAmount keeps its value from
	 * showFeeList. Example: due balances 500 and 300 give 800 for both, then editing the first to
	 * 200 makes payingAmount 500 while the other label still shows 800.
	 */
	private void calculateAmount() {

		double due = 0;
		for (Fees fee : feesList) {

			if (fee.getAmountBalance() != null
					&& fee.getFeeStatus().equalsIgnoreCase("Due")
					&& !fee.getAmountBalance().equalsIgnoreCase("")) {

				// Rows with an empty balance are skipped, and non-Due rows never count.
				due += (long) Double.parseDouble(fee.getAmountBalance());
			}

		}

		payingAmount = due;
		tv_fee_payment_total_amount.setText("" + due);

		tv_paid_amount.setText("" + totalAmount);
	}

	/**
	 * Returns the rows whose monthYear matches the query ignoring case, in list order. Lowercasing
	 * the query first does not change which rows match.
	 */
	private ArrayList<Fees> filter(ArrayList<Fees> models, String query) {
		final String lowerCaseQuery = query.toLowerCase();

		final ArrayList<Fees> filteredModelList = new ArrayList<Fees>();
		for (final Fees model : models) {

			if (model.getMonthYear().equalsIgnoreCase(lowerCaseQuery)) {
				filteredModelList.add(model);
			}
		}
		return filteredModelList;
	}

	/**
	 * Fetches the fee accounts and rebuilds the account spinner after every response that parses
	 * as JSON.
	 */
	public void getAccountListFromServer() {
		progressbar.show();
		String url = sp.getString("HostName", "Not Found")
				+ sp.getString("applicationVersionName", "Not Found")
				+ "ManageAccount.php?" + "databaseName=" + dbName;
		Log.e("ManageAccountUrl", url);
		StringRequest postReq = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						DbHandler.longInfo(response);
						Log.e("getManageAccount", response);
						progressbar.cancel();
						try {
							JSONObject jsonResponse = new JSONObject(response);
							if (jsonResponse.optInt("code") == 200) {

								FeeAccount account = gson.fromJson(response,
										new TypeToken<FeeAccount>() {
										}.getType());

								accountListData = account.getResult();

							} else if (jsonResponse.optString("code")
									.equalsIgnoreCase("503")
									|| jsonResponse.optString("code")
											.equalsIgnoreCase("511")) {
								if (!logoutAlert
										& !getActivity().isFinishing()) {
									Config.responseVolleyHandlerAlert(
											getActivity(), jsonResponse
													.optInt("code") + "",
											jsonResponse.optString("message"));
									logoutAlert = true;
								}
							} else if (jsonResponse.optString("code")
									.equalsIgnoreCase("502")) {

								Config.responseSnackBarHandler(
										getString(R.string.maintanance_work_in_progress_please_visit_after_ten_min),
										snackbar);
							}
							else if (jsonResponse.optString("code")
									.equalsIgnoreCase("401")) {
								showSnack();
							}

							// Runs for every parsed code, so the spinner always holds the
							// placeholder plus whatever accountListData currently contains.
							setUpAccountSpinner();

						} catch (JSONException e) {
							e.printStackTrace();
							Config.responseVolleyErrorHandler(getActivity(), new ParseError(e), snackbar);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						Log.e("getManageAccount", error.toString());
						progressbar.cancel();
						Config.responseVolleyErrorHandler(getActivity(), error,
								snackbar);

					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new LinkedHashMap<String, String>();
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				return super.getHeaders();
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new LinkedHashMap<String, String>();
				return params;
			}
		};

		postReq.setRetryPolicy(new DefaultRetryPolicy(
				DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		postReq.setTag(getTag());
		AppRequestQueueController.getInstance(getActivity()).addToRequestQueue(
				postReq);
	}

	/**
	 * Labels start with the placeholder. Other users also see a balance: the truncated account
	 * balance plus the truncated opening balance, so "1000.9" and "200.5" show 1200.
	 */
	private void setUpAccountSpinner() {
		if (sp_fee_payment_account_list != null) {
			accountHolderNameList = new ArrayList<String>();
			accountHolderNameList.add(getString(R.string.select));
			if (sp.getString("user_type", "").equalsIgnoreCase(
					"Parent")
					|| sp.getString("user_type", "").equalsIgnoreCase(
							"Student")) {
				for (FeeAccount data : accountListData) {

					accountHolderNameList.add(data.getAccountName());
				}
			} else {
				for (FeeAccount data : accountListData) {

					accountHolderNameList.add(data.getAccountName() + "\n"
							+ getString(R.string.balance)
							+ " : "
							+ ((long) Double.parseDouble(data
							.getAccountBalance()) + (long) Double.parseDouble(data.getOpeningBalance())));
				}
			}

			accountAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, accountHolderNameList);
			accountAdapter
					.setDropDownViewResource(R.layout.myspinner_dropdown_item);
			sp_fee_payment_account_list.setAdapter(accountAdapter);
		}
	}

	public void onSaveInstanceState(Bundle savedState) {
		// Requests under the fragment's tag (classes, students, accounts) are cancelled while state
		// is saved, so their callbacks do not update the UI after this point.
		if (progressbar.isShowing()) {
			// Cancelled requests never reach the callbacks that cancel the dialog, so it is
			// dismissed here.
			progressbar.dismiss();
		}
		AppRequestQueueController.getInstance(getActivity())
				.cancelRequestByTag(this.getTag());

		super.onSaveInstanceState(savedState);

	}

	@Override
	public void onDetach() {

		AppRequestQueueController.getInstance(getActivity())
				.cancelRequestByTag(this.getTag());
		AppRequestQueueController.getInstance(getActivity())
				.cancelRequestByTag("getFeePayment");

		super.onDetach();

	}
}
