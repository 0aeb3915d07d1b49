/*
 * Runs one online exam on screen: it reads the exam model from the "exam" intent extra as JSON,
 * shows one question at a time, counts down a total time limit and posts the answers to the server
 * when the exam is finished. The exam model is the shared state: answer handlers change each
 * question's studentAnswer and status in place, the section summary list counts from it, and
 * buildJsonForSave serializes it. selectedSectionIndex and selectedQuestionIndex form a cursor
 * that the navigation and search methods move and that buildAndDisplayQuestion then reads, so the
 * cursor must be set before each rebuild. The submit button, the Back or Up dialog and the end of
 * the timer all lead to saveCompletedExamToServer.
 */
package in.selvenex.school.schoolnew.onlineexam;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import in.selvenex.school.AppRequestQueueController;
import in.selvenex.school.FCM.Config;
import in.selvenex.school.R;
import in.selvenex.school.schoolnew.FullScreenImageActivity;
import in.selvenex.school.schoolnew.adminpanel.AdminNavigationDrawerNew;
import in.selvenex.school.schoolnew.common.Gc;
import in.selvenex.school.schoolnew.onlineexam.db.OnlineExamModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * The screen has two panels, the summary list and the question panel, and buttons switch between
 * them by swapping their visibility.
 */
public class StartOnlineExam extends AppCompatActivity {

    TextView tv_exam_name, tv_duration, tv_max_marks, tv_questions, tv_total_test_timer, tv_test_s_no;
    Button btn_goto_summary, btn_submit_exam, btn_goto_questions, notAttemptedQuestion, prevQuestion, nextQuestion;
    NestedScrollView exam_scroll_view_summary;
    ScrollView exam_scroll_view_questions;
    TextView tv_test_question;
    LinearLayout ll_checkboxes;
    ImageView imageViewMainQuestionHeading;
    RecyclerView mRecyclerView;
    SharedPreferences pref;
    ProgressBar progressBar;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    private CountDownTimer totalcountDownTimer;
    /**
     * Last formatted remaining time, rebuilt on every tick.
     */
    private String time_duration = "";

    ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    /**
     * Deserialized once in onCreate. Every answer change is written straight into this object, so
     * the summary counts and the submitted JSON always reflect what is on screen.
     */
    OnlineExamModel exam;
    /**
     * Assigned by findNextNotAttemptedQuestion to the section of the question it returns.
     */
    OnlineExamModel.ExamSectionDetails selectedSection;
    /**
     * Holds the last search result; null means no question has status NotAttempted.
     */
    OnlineExamModel.ExamSectionDetails.SectionQuestion displayedQuestion;
    ListAdapter adapter;

    /**
     * Zero-based cursor into exam.examSectionDetails and that section's sectionQuestions; most
     * methods index the model through these two values.
     */
    int selectedSectionIndex = 0;
    int selectedQuestionIndex = 0;
    /**
     * Set by setColorApp and read by the summary list's view holders when they are created.
     */
    private int colorIs;

    /**
     * Runs at the end of onCreate, after tv_exam_name is bound. It also runs before the first
     * layout pass creates the list rows, whose constructors read colorIs.
     */
    private void setColorApp() {
        colorIs = Config.getAppColor(this, true);
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(colorIs));
        tv_exam_name.setTextColor(colorIs);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_online_exam);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Loaded here, but the values this screen needs are read through Gc.getSharedPreference
        // instead.
        pref = getSharedPreferences("SchoolPref", Context.MODE_PRIVATE);
        progressBar = (ProgressBar) findViewById(com.itutorethiopia.myschool.R.id.progressBar);
        String examJson = getIntent().getStringExtra("exam");
        // An empty exam extra closes the screen before any view is bound, so nothing below runs.
        if ("".equalsIgnoreCase(examJson)) {
            finish();
            return;
        }
        // The JSON is expected to carry sections, questions, options and any earlier answers and
        // statuses, so a resumed exam shows its saved answers.
        exam = new Gson().fromJson(examJson, OnlineExamModel.class);
        // Ads are set up only when the lowercased plan type is not in Gc.STRING_ARRAY, the
        // signed-in role is STUDENTPARENT and the advertisement status is yes.
        if (!Arrays.asList(Gc.STRING_ARRAY).contains(Gc.getSharedPreference(Gc.ERPPLANTYPE, getApplicationContext()).toLowerCase())) {
            if (Gc.getSharedPreference("SIGNEDINUSERROLE", this).equalsIgnoreCase("STUDENTPARENT")) {
                if (Gc.getSharedPreference("ERPADDVERTISEMENTSTATUS", this).toLowerCase().equalsIgnoreCase("yes")) {
                    Config.adsInitialize("AD_UNIT_ID_PLACEHOLDER", this, findViewById(R.id.adMobView));
                }
            }
        }


        tv_exam_name = (TextView) findViewById(R.id.tv_exam_name);
        tv_exam_name.setText(exam.onlineExamName);

        tv_duration = (TextView) findViewById(R.id.tv_duration);
        tv_duration.setText(exam.examDuration);

        tv_max_marks = (TextView) findViewById(R.id.tv_max_marks);
        tv_max_marks.setText(exam.examMaxMarks);

        tv_questions = (TextView) findViewById(R.id.tv_questions);
        tv_questions.setText(exam.numberOfQuestions);

        tv_total_test_timer = (TextView) findViewById(R.id.tv_total_test_timer);

        exam_scroll_view_summary = (NestedScrollView) findViewById(R.id.exam_scroll_view_summary);

        // The question panel is shown first; the summary is revealed only by a button or when no
        // unattempted question is left.
        exam_scroll_view_summary.setVisibility(View.GONE);

        exam_scroll_view_questions = (ScrollView) findViewById(R.id.exam_scroll_view_questions);

        tv_test_question = (TextView) findViewById(R.id.tv_test_question);
        tv_test_s_no = (TextView) findViewById(R.id.tv_test_s_no);
        ll_checkboxes = (LinearLayout) findViewById(R.id.ll_checkboxes);
        imageViewMainQuestionHeading = (ImageView) findViewById(R.id.imageViewQuestionsHeading);
        /**
         * go to summary screen ..
         **/


        btn_goto_summary = (Button) findViewById(R.id.btn_goto_summary);
        // notifyDataSetChanged is needed because answers change the model in place, and the
        // attempted counts in the rows would otherwise stay stale.
        btn_goto_summary.setOnClickListener(v -> {
            exam_scroll_view_questions.setVisibility(View.GONE);
            exam_scroll_view_summary.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        });

        btn_submit_exam = (Button) findViewById(R.id.btn_submit_exam);
        btn_submit_exam.setOnClickListener(v -> {
            submitExam();
        });


        btn_goto_questions = (Button) findViewById(R.id.btn_goto_questions);
        // Only swaps visibility, so the question panel shows whichever question was built last.
        btn_goto_questions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exam_scroll_view_summary.setVisibility(View.GONE);
                exam_scroll_view_questions.setVisibility(View.VISIBLE);
            }
        });

        // questions controll
        notAttemptedQuestion = (Button) findViewById(R.id.notAttemptedQuestion);
        // The search moves the cursor onto the first unattempted question, in section order, so
        // buildAndDisplayQuestion shows that one. When the search returns null, a dialog offers
        // the summary instead.
        notAttemptedQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (findNextNotAttemptedQuestion() == null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(StartOnlineExam.this);
                    builder.setTitle(getString(R.string.all_questions_finished));
                    builder.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_green_colour, null));
                    builder.setPositiveButton(R.string.summary, (dialog, which) -> {
                        Config.responseSnackBarHandler(getString(R.string.completed), findViewById(R.id.top_layout), getResources().getColor(R.color.fragment_first_green));
                        exam_scroll_view_questions.setVisibility(View.GONE);
                        exam_scroll_view_summary.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    });

                    builder.show();
                } else {
                    buildAndDisplayQuestion();
                }

            }
        });
        prevQuestion = (Button) findViewById(R.id.prevQuestion);

        // Moving back is handled entirely by buildAndDisplayPreviousQuestion, which also rebuilds
        // the view.
        prevQuestion.setOnClickListener(view -> {

            buildAndDisplayPreviousQuestion();

        });

        nextQuestion = (Button) findViewById(R.id.nextQuestion);
        // At the last question findNextQuestion leaves the cursor unchanged, so the rebuild
        // redraws the same question.
        nextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findNextQuestion();
                buildAndDisplayQuestion();

            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_exam_sections);
        mRecyclerView.setBackgroundColor(getResources().getColor(R.color.backgroundColor));
        // The row count is the number of sections, which does not change while the screen is open.
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        adapter = new ListAdapter();
        mRecyclerView.setAdapter(adapter);
        // Besides returning the question, the search leaves the cursor on it. That is why
        // buildAndDisplayQuestion can be called next without setting the indices.
        displayedQuestion = findNextNotAttemptedQuestion();

        // show the summary Screen..
        if (displayedQuestion != null) {
            // The timer starts only after the first question is on screen, in both branches.
            buildAndDisplayQuestion();
            startTimer();
        } else {
            // Every question is already attempted, as when a resumed exam comes back fully
            // answered, so the summary is shown first.
            exam_scroll_view_summary.setVisibility(View.VISIBLE);
            exam_scroll_view_questions.setVisibility(View.GONE);
            // A failed search leaves the cursor on the last question of the last section.
            // Resetting it makes the question panel start at the first question.
            selectedSectionIndex = 0;
            selectedQuestionIndex = 0;
            // Builds a question now so the question panel has content if the user switches back to
            // it.
            buildAndDisplayQuestion();
            startTimer();
        }

        setColorApp();

    }

    /**
     * Asks for confirmation before submitting, with a stronger warning when some question is still
     * NotAttempted.
     */
    void submitExam() {


        // check pending questions
        displayedQuestion = findNextNotAttemptedQuestion();
        // The search also moves the cursor onto the first unattempted question, even if the dialog
        // is cancelled. The question view is not rebuilt, so the next Next or Previous starts from
        // that position.
        if (displayedQuestion != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(StartOnlineExam.this);
            builder.setTitle(getString(R.string.not_attempted_question));
            builder.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_alert, null));
            // Confirming submits everything as it stands; unanswered questions go with status
            // NotAttempted and an empty answer.
            builder.setPositiveButton(R.string.yes_i_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        saveCompletedExamToServer();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

                dialog.dismiss();
            });

            builder.setMessage(getString(R.string.after_submission_you_will_not_be_able_to_make_any_change));

            builder.show();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(StartOnlineExam.this);
            builder.setTitle(getString(R.string.finish));
            builder.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_green_colour, null));
            // The finish_online_exam string takes a format argument, filled here with "!!";
            // onBackPressed fills it with "??" for its title.
            builder.setPositiveButton(getResources().getString(R.string.finish_online_exam, "!!"), (dialog, which) -> {
                try {
                    saveCompletedExamToServer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });

            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

                dialog.dismiss();
            });

            builder.setMessage(getString(R.string.after_submission_you_will_not_be_able_to_make_any_change));
            builder.show();


        }

    }


    /**
     * Works out the total allowed time and starts a one-second countdown that updates the timer
     * label and forces submission when it reaches zero.
     */
    private void startTimer() {
        Calendar c = Calendar.getInstance();
        Calendar d = Calendar.getInstance();
        // examTimer is read as minutes:seconds, so "45:30" adds 45 minutes and 30 seconds and
        // gives 2,730,000 ms. A part equal to zero is skipped.
        if (!exam.examTimer.equals("")) {
            String[] timer = exam.examTimer.split(":");
            if (timer.length > 0 && Integer.parseInt(timer[0]) != 0) {
                d.add(Calendar.MINUTE,Integer.parseInt(timer[0]));
            }
            if (timer.length > 1 && Integer.parseInt(timer[1]) != 0) {
                d.add(Calendar.SECOND,Integer.parseInt(timer[1]));
            }
        } else {
            // With no examTimer, examDuration is taken as whole minutes, so "60" gives 3,600,000
            // ms.
            d.add(Calendar.MINUTE,Integer.parseInt(exam.examDuration));
        }

        // Both calendars start from the same moment, so diff is simply the length of time added to
        // d.
        long diff= d.getTimeInMillis()-c.getTimeInMillis();

        // Starts counting at once, with no link to the submit flows; only onDestroy stops it.
        totalcountDownTimer = new CountDownTimer(diff, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Worked example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, shown as
                // "1:2:5". With no hours, 125,000 ms shows as "2:5". Parts are not zero-padded,
                // and hours wrap past 24.
                final long hours = millisUntilFinished / (1000 * 60 * 60) % 24;
                final long minutes = millisUntilFinished / (1000 * 60) % 60;
                final long seconds = millisUntilFinished / (1000) % 60;
                if (hours != 0) {
                    time_duration = hours + ":" + minutes + ":" + seconds;
                } else {
                    time_duration = minutes + ":" + seconds;
                }
                tv_total_test_timer.setText(getString(R.string.total_time) + " : " + time_duration);


            }

            @Override
            public void onFinish() {

                // Skips the dialog when the activity is already closing, for example right after a
                // submission.
                if (!isFinishing()) {

                    tv_total_test_timer.setText(getString(R.string.time_is_over));
                    AlertDialog.Builder builder = new AlertDialog.Builder(StartOnlineExam.this);
                    builder.setTitle(getString(R.string.finish));
                    builder.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_green_colour, null));
                    builder.setPositiveButton(R.string.yes_i_understand, (dialog, which) -> {
                        try {
                            saveCompletedExamToServer();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                    builder.setMessage(getString(R.string.your_exam_time_is_over));
                    // Not cancelable, and its only button submits, so once time runs out the user
                    // can only submit.
                    builder.setCancelable(false);
                    builder.show();


                }
            }
        }.start();
    }

    /**
     * Rebuilds the question panel from the cursor. It shows the text, the section-question label,
     * an optional heading image, and then either one tappable row per option for MultipleChoice or
     * one multi-line text box.
     */
    void buildAndDisplayQuestion() {


        tv_test_question.setText(exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).qustion);
        // The label is one-based, so section index 1 and question index 2 show as "2-3".
        tv_test_s_no.setText(String.valueOf(selectedSectionIndex + 1) + "-" + String.valueOf(selectedQuestionIndex + 1));
        String headingImageURL = exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).imageUrl;
        // A null or blank image URL hides the image view, so no image from an earlier question
        // stays on screen.
        if (headingImageURL != null) {
            if (headingImageURL.trim().length() > 0) {
                imageViewMainQuestionHeading.setVisibility(View.VISIBLE);
                Glide.with(this).load(headingImageURL).into(imageViewMainQuestionHeading);

                ArrayList<String> imageUrl = new ArrayList<>();
                // The list is built once per question, so every tap shows the one image.
                imageUrl.add(headingImageURL);
                imageViewMainQuestionHeading.setOnClickListener(view1 -> {
                    Intent intent = new Intent(this, FullScreenImageActivity.class);
                    intent.putStringArrayListExtra("images", imageUrl);
                    intent.putExtra("index", 0);
                    intent.putExtra("title", String.format("%s : %s", "Online", "Image"));
                    startActivity(intent);
                });
            } else {
                imageViewMainQuestionHeading.setVisibility(View.GONE);
            }
        } else {
            imageViewMainQuestionHeading.setVisibility(View.GONE);
        }

        // Clears the previous question's answer views so the option rows are the only children.
        // The multiple-choice click handler depends on that.
        ll_checkboxes.removeAllViews();
        if (exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).questionType.equalsIgnoreCase("MultipleChoice")) {

            ArrayList<String> checkedOptions = new ArrayList<>();
            // Multiple-choice answers are stored as comma-separated zero-based option indices, so
            // "0,2" checks the first and third boxes.
            if (exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer != null)
                checkedOptions = new ArrayList<>(Arrays.asList(exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer.split(",")));
            checkBoxes.clear();
            int optionsCount = exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).qus_option.size();
            for (int i = 0; i < optionsCount; i++) {

                String optionTitle = exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).qus_option.get(i).Options;
                CheckBox checkBox = new CheckBox(this);
                // The box does not take clicks itself, so a tap anywhere on the row, box included,
                // goes to the row listener. That listener is the one place where the answer is
                // recorded.
                checkBox.setClickable(false);
                LinearLayout linearLayour = new LinearLayout(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(10, 10, 10, 10);
                linearLayour.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rectangle_box, null));
                linearLayour.setLayoutParams(layoutParams);
                linearLayour.setPadding(5, 5, 5, 5);
                linearLayour.setOrientation(LinearLayout.HORIZONTAL);
                linearLayour.setGravity(Gravity.CENTER_VERTICAL);

                checkBox.setGravity(Gravity.CENTER_VERTICAL);

                // Compares strings, so the stored indices must match String.valueOf(i) exactly,
                // with no spaces.
                if (checkedOptions.contains(String.valueOf(i)))
                    checkBox.setChecked(true);

                // performClick toggles the box, and its new state is then passed on. The row's
                // position among the children is the option index because rows are added in option
                // order, so the third row gives 2.
                linearLayour.setOnClickListener(view1 -> {
                    checkBox.performClick();
                    updateAnswerForMCQ(ll_checkboxes.indexOfChild(view1), checkBox.isChecked());
                });

                linearLayour.addView(checkBox);

                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams3.setMargins(10, 0, 0, 0);
                LinearLayout linearLayour2 = new LinearLayout(this);
                linearLayour2.setLayoutParams(layoutParams3);
                linearLayour2.setOrientation(LinearLayout.VERTICAL);

                // title
                if (optionTitle != null) {
                    if (optionTitle.trim().length() > 0) {
                        TextView txtOption = new TextView(this);
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams2.setMargins(0, 20, 0, 0);

                        txtOption.setText(optionTitle);
                        linearLayour2.addView(txtOption);
                    }
                }

                // An option can have text, an image, both or neither. Blank values add no view.
                String OptionImageURL = exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).qus_option.get(i).OptionImageURL;
                // image icon
                if (OptionImageURL != null) {
                    if (OptionImageURL.trim().length() > 0) {
                        RelativeLayout relativeLayout = new RelativeLayout(this);
                        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        relativeLayout.setGravity(Gravity.CENTER_VERTICAL);
                        ImageView imageView = new ImageView(this);
                        // Option images use a fixed size of 300 by 200 pixels.
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(300, 200));
                        Glide.with(this).load(OptionImageURL).into(imageView);

                        // Opens the single option image full screen at index 0.
                        imageView.setOnClickListener(v -> {
                            ArrayList<String> imageUrl = new ArrayList<>();
                            imageUrl.add(OptionImageURL);
                            Intent intent = new Intent(this, FullScreenImageActivity.class);
                            intent.putStringArrayListExtra("images", imageUrl);
                            intent.putExtra("index", 0);
                            intent.putExtra("title", String.format("%s : %s", "Online Option", "Image"));
                            startActivity(intent);
                        });
                        relativeLayout.addView(imageView);
                        linearLayour2.addView(relativeLayout);
                    }
                }
                linearLayour.addView(linearLayour2);

                ll_checkboxes.addView(linearLayour);
            }
        } else {

            // for Text..
            EditText editText = new EditText(this);
            // The watcher reads the cursor when an edit happens. That stays correct because the
            // whole text box is replaced each time the cursor moves and the question is rebuilt.
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // condition check Focus
                    if (getCurrentFocus() == editText) {
                        // Only edits typed while the box has focus are saved, so the setText below
                        // that fills in an earlier answer does not change the stored status.
                        // Whitespace-only input counts as NotAttempted.
                        if (String.valueOf(s).trim().equalsIgnoreCase("")) {
                            exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).status = "NotAttempted";
                        } else {
                            exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).status = "Attempted";
                        }
                        // The typed text is stored untrimmed, so leading and trailing spaces are
                        // submitted as entered.
                        exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer = Strings.nullToEmpty(s.toString());
                    }
                }
            });

            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            editText.setSingleLine(false);
            // Multi-line input without an enter action, so the return key adds new lines.
            editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            // Fills in an earlier answer after the watcher is attached; the focus check above
            // keeps this from counting as an edit.
            if (exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer != null)
                editText.setText(exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer);

            ll_checkboxes.addView(editText);

        }


    }

    /**
     * Adds or removes one zero-based option index in the current question's comma-separated
     * studentAnswer, then sets the status from whether any index is left.
     */
    void updateAnswerForMCQ(int pos, Boolean isChecked) {


        if (exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).questionType.equalsIgnoreCase("MultipleChoice")) {
            ArrayList<String> checkedOptionsNumericStr;
            String stuAnsStr = exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer;
            // A null or empty answer means no option is selected yet.
            if (stuAnsStr != null && !"".equalsIgnoreCase(stuAnsStr))
                checkedOptionsNumericStr = new ArrayList<>(Arrays.asList(stuAnsStr.split(",")));
            else
                checkedOptionsNumericStr = new ArrayList<>();

            // Indices are appended in the order they are tapped and not sorted: with "2" stored,
            // checking option 0 gives "2,0".
            if (checkedOptionsNumericStr.size() > 1 && isChecked) {
                if (!checkedOptionsNumericStr.contains(String.valueOf(pos)))
                    checkedOptionsNumericStr.add(String.valueOf(pos));
                exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer = StringUtil.join(checkedOptionsNumericStr, ",");
            } else if (checkedOptionsNumericStr.size() > 1 && !isChecked) {
                if (checkedOptionsNumericStr.contains(String.valueOf(pos)))
                    checkedOptionsNumericStr.remove(String.valueOf(pos));
                exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer = StringUtil.join(checkedOptionsNumericStr, ",");
            } else if (checkedOptionsNumericStr.size() == 1 && !isChecked) {
                // With one index stored, an uncheck must be that option, since the boxes mirror
                // the stored answer, so the answer is cleared to null.
                exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer = null;
            } else if (checkedOptionsNumericStr.size() == 1 && isChecked) {
                if (!checkedOptionsNumericStr.contains(String.valueOf(pos)))
                    checkedOptionsNumericStr.add(String.valueOf(pos));
                exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer = StringUtil.join(checkedOptionsNumericStr, ",");
            } else if (checkedOptionsNumericStr.size() == 0 && isChecked) {
                // Unchecking with nothing stored matches no branch and leaves the answer
                // unchanged.
                exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer = String.valueOf(pos);
            }

        }
        // Recomputed after every tap, so an answer emptied to null or "" turns back to
        // NotAttempted.
        if (exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer != null && !"".equalsIgnoreCase(exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).studentAnswer)) {
            exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).status = "Attempted";
        } else {
            exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.get(selectedQuestionIndex).status = "NotAttempted";
        }
    }

    /**
     * Advances the cursor within the section, or on to the first question of the next section. At
     * the very end it shows a snackbar and does not move.
     */
    void findNextQuestion() {
        if (selectedQuestionIndex + 1 < exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.size()) {
            selectedQuestionIndex++;
        } else if (selectedSectionIndex + 1 < exam.examSectionDetails.size()) {
            selectedSectionIndex++;
            selectedQuestionIndex = 0;
        } else {
            Config.responseSnackBarHandler(getString(R.string.last_question)
                    , findViewById(R.id.top_layout), getResources().getColor(R.color.fragment_first_green));
        }
    }

    /**
     * Steps the cursor back one question, crossing into the previous section when needed, then
     * redraws.
     */
    void buildAndDisplayPreviousQuestion() {

        if (selectedQuestionIndex > 0)
            selectedQuestionIndex--;
        else {

            if (selectedSectionIndex > 0) {
                selectedSectionIndex--;
                // Lands on the last question of the previous section. With a single question the
                // index is already 0, which is also the last one.
                if (exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.size() > 1)
                    selectedQuestionIndex = exam.examSectionDetails.get(selectedSectionIndex).sectionQuestions.size() - 1;
            }
        }
        buildAndDisplayQuestion();

        // Checked after moving, so the message also shows when the move has just arrived at the
        // first question, not only when no move was possible.
        if (selectedSectionIndex == 0 && selectedQuestionIndex == 0) {
            Config.responseSnackBarHandler("No Previous question", findViewById(R.id.top_layout), getResources().getColor(R.color.fragment_first_green));

        }


    }

    /**
     * Scans sections and questions in order for the first status equal to NotAttempted, ignoring
     * case. As it goes it moves the cursor, so when it returns, the cursor points at the returned
     * question.
     */
    OnlineExamModel.ExamSectionDetails.SectionQuestion findNextNotAttemptedQuestion() {

        int qusCount = 0;
        int secCount = exam.examSectionDetails.size();
        // The cursor is reset on each call, so the result does not depend on where the user was.
        selectedSectionIndex = 0;
        for (OnlineExamModel.ExamSectionDetails section : exam.examSectionDetails) {
            selectedQuestionIndex = 0;
            qusCount = section.sectionQuestions.size();

            for (OnlineExamModel.ExamSectionDetails.SectionQuestion question : section.sectionQuestions) {
                // A question whose status is null, or anything other than NotAttempted, is treated
                // as attempted and skipped.
                if ("NotAttempted".equalsIgnoreCase(question.status)) {
                    selectedSection = section;
                    // select question
                    return question;
                }
                // The increment is clamped at the last question. If nothing is found, the cursor
                // ends on the last question of the last section: with sections of 3 and 2
                // questions it ends at 1 and 1.
                selectedQuestionIndex = selectedQuestionIndex < (qusCount - 1) ? ++selectedQuestionIndex : selectedQuestionIndex;
            }
            // Clamped in the same way, so the section index never passes the last section.
            selectedSectionIndex = selectedSectionIndex < (secCount - 1) ? ++selectedSectionIndex : selectedSectionIndex;
        }
        // A null result leaves the cursor at the end position described above, which callers
        // either reset or rebuild from.
        return null;
    }

    /**
     * Feeds the summary panel, one row per section, counting attempted questions straight from the
     * shared model each time a row is bound.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView exam_section_name, exam_section_subject, section_total_questions, section_completed_questions, section_maximum_marks;

            /**
             * Applies the app color to the name, subject and marks labels as the row is created.
             */
            public MyViewHolder(View view) {
                super(view);

                exam_section_name = (TextView) view.findViewById(R.id.exam_section_name);
                exam_section_name.setTextColor(colorIs);

                exam_section_subject = (TextView) view.findViewById(R.id.exam_section_subject);
                exam_section_subject.setTextColor(colorIs);

                section_total_questions = (TextView) view.findViewById(R.id.section_total_questions);
                section_completed_questions = (TextView) view.findViewById(R.id.section_completed_questions);

                section_maximum_marks = (TextView) view.findViewById(R.id.section_maximum_marks);
                section_maximum_marks.setTextColor(colorIs);
            }
        }


        @Override
        public ListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.online_exam_section, parent, false);

            return new ListAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ListAdapter.MyViewHolder holder, final int position) {
            holder.exam_section_name.setText(exam.examSectionDetails.get(position).sectionName);
            holder.exam_section_subject.setText(exam.examSectionDetails.get(position).SubjectName);
            holder.section_total_questions.setText(exam.examSectionDetails.get(position).numberOfQuestions);
            holder.section_maximum_marks.setText(exam.examSectionDetails.get(position).maxMarks);
            int questionAttempted = 0;
            for (OnlineExamModel.ExamSectionDetails.SectionQuestion question : exam.examSectionDetails.get(position).sectionQuestions) {
                // Uses the same rule as the search, so null or unknown statuses count as
                // completed.
                if ("NotAttempted".equalsIgnoreCase(question.status))
                    continue;
                else
                    questionAttempted++;
            }
            holder.section_completed_questions.setText(String.valueOf(questionAttempted));
        }

        @Override
        public int getItemCount() {
            // One row for each section, in model order.
            return exam.examSectionDetails.size();
        }
    }

    /**
     * Builds the POST body with one entry per question in section order. Multiple-choice answers
     * are converted from zero-based indices to one-based numbers, so "0,2" is sent as "1,3". Text
     * answers are sent as typed (empty when none) with their status.
     */
    JSONObject buildJsonForSave() throws JSONException {
        JSONObject postDataParams = new JSONObject();
        JSONArray answers = new JSONArray();
        postDataParams.put("onlineExamAssignToStudentId", exam.onlineExamAssignToStudentId);
        postDataParams.put("Session", Gc.getSharedPreference("APPSESSION", this));
        // Sends the exam's configured duration, not the time still left on the countdown.
        postDataParams.put("examTimer", exam.examDuration);
        for (OnlineExamModel.ExamSectionDetails section : exam.examSectionDetails) {

            for (OnlineExamModel.ExamSectionDetails.SectionQuestion question : section.sectionQuestions) {
                String optionsString = "";
                if ("MultipleChoice".equalsIgnoreCase(question.questionType)) {
                    if (question.studentAnswer != null) {
                        // The length check decides whether to split. "10" is longer than one
                        // character, so it is split, giving ["10"], and sent as "11". A single
                        // digit such as "3" goes through the other branch and becomes "4". An
                        // empty or null answer sends "".
                        if (question.studentAnswer.length() > 1) {
                            ArrayList<String> optionSelectedOptions = new ArrayList<>(Arrays.asList(question.studentAnswer.split(",")));
                            ArrayList<String> newSelectedOptions = new ArrayList<>();
                            for (String s : optionSelectedOptions) {
                                // Every part must be a plain integer; any other text would make
                                // parseInt throw.
                                newSelectedOptions.add(String.valueOf(Integer.parseInt(s) + 1));
                            }
                            optionsString = StringUtil.join(newSelectedOptions, ",");
                        } else if (question.studentAnswer.length() == 1) {
                            optionsString = String.valueOf(Integer.parseInt(question.studentAnswer) + 1);
                        }
                    }
                } else if (question.studentAnswer != null) {
                    // Non-multiple-choice answers are sent exactly as stored, including
                    // surrounding spaces.
                    optionsString = question.studentAnswer;
                }
                // Each answer is keyed by the question's stu_To_Qust_Id, and its status is sent as
                // stored.
                answers.put(new JSONObject().put("stu_To_Qust_Id", question.stu_To_Qust_Id).put("answer", optionsString).put("status", question.status));
            }
        }
        postDataParams.put("answers", answers);

        return postDataParams;
    }

    /**
     * Posts the finished exam and then acts on the code field in the response: on success it opens
     * the result or closes the screen, and other codes route the user elsewhere or show a message.
     */
    void saveCompletedExamToServer() throws JSONException {
        progressBar.setVisibility(View.VISIBLE);

        // Built once before the request, so the body holds the answers as they were when the user
        // submitted.
        final JSONObject dataParams = buildJsonForSave();

        // The URL is the HostName value returned by Gc.getSharedPreference followed by the fixed
        // finish path.
        String url = Gc.getSharedPreference("HostName", this) + "V5/onlineExam/finishOnlineExam";
        // The empty JSONObject only satisfies the constructor; the getBody override below supplies
        // the actual payload.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(),
                response -> {
                    progressBar.setVisibility(View.GONE);
                    // The outcome comes from the code field in the response body. A missing field
                    // gives "", which falls through to the default case.
                    String code = response.optString("code");
                    switch (code) {

                        case "200": {
                            pref.edit();
                            try {
                                // A missing result or studentOnlineExamResult object throws, and
                                // the catch only logs it, so the screen stays open with the
                                // progress bar hidden.
                                JSONObject examResult = response.getJSONObject("result").getJSONObject("studentOnlineExamResult");
                                // An empty result object means there is nothing to display: the
                                // server's message is shown and the screen closes after 3000 ms.
                                if (examResult.length() == 0) {
                                    // The Thread is never started; it serves only as the Runnable
                                    // the handler runs on this thread after the delay.
                                    Handler handle = new Handler();
                                    handle.postDelayed(new Thread(new Runnable() {
                                        public void run() {
                                            finish();
                                        }
                                    }), 3000);
                                    Config.responseSnackBarHandler(response.optString("message"), findViewById(R.id.top_layout), getResources().getColor(R.color.fragment_first_green));

                                    return;
                                }

                                // The result goes on to the next screen as a JSON string, and this
                                // screen closes so the finished exam cannot be reopened from the
                                // back stack.
                                Intent examResultActivity = new Intent(StartOnlineExam.this, OnlineExamResult.class);
                                examResultActivity.putExtra("studentOnlineExamResult", examResult.toString());
                                this.startActivity(examResultActivity);
                                this.finish();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        break;
                        // Records NOTAUTHORIZED=TRUE and returns to AdminNavigationDrawerNew,
                        // clearing activities above it if it is already in the task.
                        case "401": {
                            HashMap<String, String> par = new HashMap<>();
                            par.put("NOTAUTHORIZED", "TRUE");
                            Gc.setSharedPreference(par, StartOnlineExam.this);

                            Intent mainActivity = new Intent(StartOnlineExam.this, AdminNavigationDrawerNew.class);
                            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            startActivity(mainActivity);
                            this.finish();
                            return;
                        }
                        // Shows the server message, then closes the screen after 3000 ms, the same
                        // way as the empty-result case.
                        case "403": {
                            Handler handle = new Handler();
                            handle.postDelayed(new Thread(new Runnable() {
                                public void run() {
                                    finish();
                                }
                            }), 3000);
                            Config.responseSnackBarHandler(response.optString("message"), findViewById(R.id.top_layout), getResources().getColor(R.color.fragment_first_green));
                            return;
                        }

                        // Records ISORGANIZATIONDELETED=TRUE and routes to the same screen as the
                        // 401 case.
                        case "500": {
                            HashMap<String, String> par = new HashMap<>();
                            par.put("ISORGANIZATIONDELETED", "TRUE");
                            Gc.setSharedPreference(par, StartOnlineExam.this);
                            Intent mainActivity = new Intent(StartOnlineExam.this, AdminNavigationDrawerNew.class);
                            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(mainActivity);
                            this.finish();
                            return;
                        }

                        // Any other code keeps the user on the exam with the message shown, so
                        // they can submit again.
                        default: {
                            Config.responseSnackBarHandler(response.optString("message"), findViewById(R.id.top_layout), getResources().getColor(R.color.fragment_first_blue));

                        }
                        break;
                    }

                },
                error -> {

                    progressBar.setVisibility(View.GONE);

                    // On a network or HTTP failure the progress bar is hidden and the error is
                    // passed to Config.responseVolleyErrorHandler; the exam stays open.
                    Config.responseVolleyErrorHandler(this, error, findViewById(R.id.top_layout));
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> header = new HashMap<>();
                header.put("APPKEY", "APP_KEY_PLACEHOLDER");
                header.put("ORGKEY", Gc.getSharedPreference("organizationKey", getApplicationContext()));
                header.put("DBNAME", Gc.getSharedPreference("organization_name", getApplicationContext()));
                header.put("Content-Type", "application/json");
                header.put("DEVICE", "ANDROID");
                header.put("DEVICEID", Gc.id(getApplicationContext()));
                header.put("USERID", Gc.getSharedPreference("USERID", getApplicationContext()));
                header.put("USERTYPE", Gc.getSharedPreference("UserTypeId", getApplicationContext()));
                header.put("ACCESSTOKEN", Gc.getSharedPreference("accessToken", getApplicationContext()));
                header.put("PLANTYPE", Gc.getSharedPreference(Gc.ERPPLANTYPE, getApplicationContext()));
                return header;
            }

            @Override
            public byte[] getBody() {
                String PROTOCOL_CHARSET = "utf-8";
                try {
                    return dataParams == null ? null : dataParams.toString().getBytes(PROTOCOL_CHARSET);
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", dataParams.toString(), PROTOCOL_CHARSET);
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        int MY_SOCKET_TIMEOUT_MS = 3000;
        // Timeout 3000 ms, 2 retries, backoff multiplier 2. Volley raises each timeout by the
        // current timeout times the multiplier, so the attempts wait 3000, 9000 and 27000 ms, with
        // at most three attempts.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 2,
                        2));
        AppRequestQueueController.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.finish_online_exam, "??"));
        builder.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_clickhere, null));
        builder.setPositiveButton(getResources().getString(R.string.finish_online_exam, "!!"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitExam();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setMessage(getString(R.string.exam_will_be_finished));
        // Not cancelable, so tapping outside cannot dismiss it; the user has to choose a button.
        builder.setCancelable(false);
        builder.show();
    }

    /** The timer ends with the screen, so a submitted or closed exam no longer counts down. */
    @Override
    protected void onDestroy() {
        if (totalcountDownTimer != null) totalcountDownTimer.cancel();
        super.onDestroy();
    }

}
