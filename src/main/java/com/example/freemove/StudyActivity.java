/*
 * Runs one guided training session: it loads a list of exercise items from the server, either the
 * member plan named by the planid extra or the scene routine, saves each item's animation to local
 * storage, and then plays the items in order. Each item is either a countdown driven by a Timer or
 * a music track driven by a MediaPlayer. Both kinds end by posting to a main-thread Handler, which
 * advances the progress bar, shows the next item paused and opens a rest countdown sized from the
 * item just played. currentIndex is advanced when an item starts, so afterwards it indexes the
 * next item, and every step reads it. After the last item a plan session reports completion to the
 * server, which leads to an early-finish alert, a fatigue test whose score may offer to replace
 * the plan, or daily advice; the scene routine goes straight to the advice.
 */
package com.example.freemove;

import adapter.PeriodictestAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.ClassStudy;
import bean.MyPlan;
import bean.PlanTest;
import bean.Test;

import com.google.gson.Gson;

import comm.BaseAsyncTask;
import comm.CommHelper;
import comm.FileUtils;
import comm.HttpType;

import helper.HttpHelper;
import helper.SPHelper;
import helper.ToastManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import manager.DialogManager;

import org.json.JSONObject;

import view.GifView;

/* 训练Activity*/
public class StudyActivity extends Activity implements OnClickListener {
	/**
	 * backtimer shows the seconds left in a countdown item; down is the number inside the rest
	 * dialog and exists only after alertRest has inflated it.
	 */
	TextView backtimer, down;
	/*倒计时*/
	private Timer timer;
	/**
	 * The task currently scheduled on timer; each tick posts one message to handler.
	 */
	private MyTimerTask mytimertask;

	/* 休息倒计时*/
	Handler restHandler = new Handler() {
		// Runs on the main thread once per rest tick. With lbaktimer at 3 it shows 3, 2 and 1 on
		// three ticks, and the fourth tick closes the dialog and starts the next item.
		public void handleMessage(Message msg) {
			if (lbaktimer > 0) {
				initViewBack();
				lbaktimer--;
			} else {// 关闭
				restDialog.dismiss();
				// Only the task is cancelled, not resTimer, because a cancelled java.util.Timer
				// throws on any later schedule and every later rest reuses this Timer.
				stopRestTask();
				initAnimate();
				gif1.setPaused(false); // 将暂停设置为false，相当于直接播放
			}
		}
	};
	/* 计划ID */
	private int planid;
	/* 计划类型 */
	private String plantyp;
	/**
	 * Set from the get_plan_by_planid reply and sent back when a replacement plan is created.
	 */
	private int partid;
	/**
	 * Read from the classid extra, or -1 when it is absent; the early-finish alert uses it to
	 * create the plan again.
	 */
	private int _classid;// 参加过的课程
	/**
	 * The advice or result dialog built by showDialog; goneDialog closes it.
	 */
	private Dialog dialog;

	Button btStart;
	TextView tvTime;
	TextView tvGroup, tvPart, tvBody;
	/**
	 * Its maximum is the item count, and it is set to currentIndex as each item starts and ends.
	 */
	private ProgressBar progress;
	/**
	 * Gender code read once in initView; "M" selects the blue styling and anything else the red.
	 */
	private String sex;

	private GifView gif1; // 动图
	/* 轮询动画 */
	private int currentIndex = 0;
	/**
	 * Items of the session, filled by getPlanData or getQPlan; every playback step indexes into it
	 * with currentIndex.
	 */
	private List<MyPlan> plans;

	/**
	 * Loading dialog shown from initView until the data arrives; it is replaced by a new one
	 * before the delete and create requests.
	 */
	private Dialog mydialog;
	/**
	 * Player of the current music item; cancelPlay releases it and sets it to null.
	 */
	private MediaPlayer mediaplayer;

	/* 休息倒计时秒数 */
	private int lbaktimer = 0;
	/**
	 * Shared by every rest countdown; created in initView and cancelled only when the session is
	 * left or destroyed.
	 */
	private Timer resTimer;
	private ResBackTimer resbaktm;

	private Dialog restDialog;
	/**
	 * Test questions parsed from the finish_plan reply and handed to the test adapter.
	 */
	private List<Test> testlist;
	private LinearLayout buttombar;
	private RelativeLayout layout_actionbar;
	private Dialog specialDialog;

	/* 保持屏幕常亮 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * initView must run before initdata, because initdata reads sex and the views that initView
	 * looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_study);
		// 设置屏幕为竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initView();
		initdata();
		// 保持屏幕常亮
		acquireWakeLock();
	}

	/***
	 * 获取保持屏幕常亮的锁
	 */
	@SuppressLint("Wakelock")
	private void acquireWakeLock() {
		// The lock is taken at most once and is held with no timeout until unlockScreen releases
		// it in onDestroy.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	/*
	 * 休息时间：上一个动作的时长乘以计划类型对应的倍率
	 */
	int getBackTimer() {
		/* 秒数 */
		String[] typ = { "0", "1" };
		// Rest multipliers paired by index with typ: plan type "0" rests as long as the item took,
		// and type "1" rests half as long.
		float lvs[] = { 1f, 0.5f };// 练习的等级
		// An item raises currentIndex when it starts, so the item that just ended sits one place
		// lower.
		int myindex = currentIndex - 1;
		MyPlan lplan = plans.get(myindex);
		int seconds = 0;
		if (lplan.getSporttyp().equals("0")) {// 倒计时
			seconds = lplan.getCountdown();// 秒数
		} else {// 音乐
			seconds = CommHelper.getTimer(lplan.getMusicnm());
		}
		float beilv = 0; // 等级
		// If plantyp matches neither entry, as in the scene routine where no plantyp extra is
		// read, beilv stays 0 and the rest lasts 0 seconds.
		for (int i = 0; i < typ.length; i++) {
			if (typ[i].equals(plantyp)) {
				beilv = lvs[i];
				break;
			}
		}
		// Durations are in milliseconds. For example, a 30000 ms countdown with plan type "1"
		// gives 30000 * 0.5 / 1000 = 15 seconds of rest.
		return (int) ((seconds * beilv) / 1000);
	}

	/* 休息倒计时 */
	@SuppressLint("NewApi")
	void alertRest() {
		// The rest length must be known before the dialog is built, since the dialog shows it as
		// its first number.
		lbaktimer = getBackTimer(); // 休息时间
		restDialog = new Dialog(this);
		restDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		restDialog.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.cutdown_pg, null);
		// Kept in a field so restHandler can update the number on each tick.
		down = view.findViewById(R.id.down);
		down.setText(lbaktimer + "");
		down.setTextSize(50);

		restDialog.setContentView(view);
		WindowManager.LayoutParams lp = restDialog.getWindow().getAttributes();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth(); // 手机屏幕的宽度
		int height = wm.getDefaultDisplay().getHeight(); // 手机屏幕的高度
		// On a 1080 x 1920 screen the dialog is 930 pixels wide and 1920 / 3 + 26 = 666 pixels
		// high, anchored at the bottom.
		lp.width = width - 150;
		lp.height = height / 3 + 26;
		restDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
		restDialog.getWindow().setAttributes(lp);
		restDialog.show();
	}

	private void initViewBack() {
		down.setText(lbaktimer + "");
	}

	/**
	 * "plan" or "qzjs", taken from the typ extra; it chooses how the data is loaded and what
	 * happens after the last item.
	 */
	private String typ = ""; // 来源

	// 动图倒计时
	private int initbacktimer = 0;

	/**
	 * The launching intent must carry a typ extra, since it is compared without a null check.
	 */
	void initdata() {
		Intent intent = this.getIntent();
		this.typ = intent.getStringExtra("typ");
		if (typ.equals("plan")) { // 有计划
			CommHelper.insert_visit(this, "todaypg");
			// A missing planid becomes -1, which getPlanData treats as a plan that does not exist.
			this.planid = intent.getIntExtra("planid", -1);
			this.plantyp = intent.getStringExtra("plantyp");
			this._classid = intent.getIntExtra("classid", -1);
			getPlanData();
		} else if (typ.equals("qzjs")) {
			CommHelper.insert_visit(this, "scenepg");
			getQPlan();
		}
		int color = CommHelper.getSysColor(sex);
		btStart.setBackgroundResource(sex.equals("M") ? R.drawable.bg_bt_blue
				: R.drawable.bg_bt_red);
		buttombar.setBackgroundResource(color);
		layout_actionbar.setBackgroundResource(color);
		btStart.setOnClickListener(this);
		// A placeholder; playTimer cancels it and builds a fresh Timer for each countdown item.
		timer = new Timer();
	}

	// 加载训练数据
	void loadPlanData() {
		// With no items the start button is disabled and the loading dialog closed, so a session
		// can never start on an empty list.
		if (plans.size() > 0) {
			loadPic();
			// getSeconds is in milliseconds; a total of 150000 shows as 2 minutes and 150000 %
			// 60000 / 1000 = 30 seconds.
			tvTime.setText(MessageFormat.format(
					getResources().getString(R.string.mins),
					getSeconds() / 60000 + "", String.valueOf(getSeconds()
							% 60000 / 1000)));
			tvGroup.setText(String.format(getResources().getString(
					R.string.group), plans.size() + ""));
			progress.setMax(plans.size());
		} else { // 没有训练
			setInvalidStartBtn();
			mydialog.dismiss();
			ToastManager.show(this,
					getResources().getString(R.string.sportismiss), 2000);
		}
	}

	// 得到总耗时
	int getSeconds() {
		// Music items count the length that CommHelper.getTimer gives for their track, and
		// countdown items their countdown; items of any other type add nothing.
		int total = 0;
		for (MyPlan item : plans) {
			if (item.getSporttyp().equals("1"))
				total += CommHelper.getTimer(item.getMusicnm());
			else if (item.getSporttyp().equals("0"))// 倒计时
				total += item.getCountdown();
		}
		return total;
	}

	/**
	 * isPaused is true whenever an item is only being shown ahead of time, so the animation waits
	 * until playGame unpauses it.
	 */
	void loadSportData(MyPlan plan, boolean isPaused) {
		tvPart.setText(plan.getSportnm()); // 训练名称
		tvBody.setText(plan.getSportdesc()); // 训练描述
		FileUtils file = new FileUtils("stepic");
		// If the name is null or resolves outside the animation folder, the animation currently
		// shown is kept.
		String animatePath = resolveAnimatePath(file, plan.getSportanimate());
		if (animatePath != null) {
			gif1.setMovieResource(animatePath);
		}
		gif1.setPaused(isPaused);
		// Only countdown items show the seconds counter.
		backtimer.setVisibility(plan.getSporttyp().equals("0") ? View.VISIBLE
				: View.INVISIBLE);
		// 倒计时秒数
		initbacktimer = plan.getCountdown() == 0 ? 0 : plan.getCountdown() / 1000;
		// A countdown of 45000 ms starts the counter at 45; handler counts it down once a second.
		backtimer.setText(initbacktimer + "");
	}

	/* 动画文件在本地目录中的路径，不在该目录内时返回null */
	private String resolveAnimatePath(FileUtils file, String name) {
		// Resolves the joined path with getCanonicalPath so that ".." segments or links are
		// followed before the check, and accepts it only if it stays under the folder.
		if (name == null) {
			return null;
		}
		String base = file.getFilePath();
		try {
			String dir = new File(base).getCanonicalPath();
			// The trailing separator stops a sibling folder that merely shares the prefix from
			// passing the check.
			String prefix = dir.endsWith(File.separator) ? dir : dir
					+ File.separator;
			String target = new File(base + name).getCanonicalPath();
			if (!target.startsWith(prefix)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		// The path returned is the plain joined form, not the canonical one.
		return base + name;
	}

	// 读取训练中的动画
	void loadPic() {
		// Downloads every item's animation off the main thread, then shows the first item paused
		// and closes the loading dialog.
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				mydialog.dismiss();
				// An empty result is what the catch branch returns after a failed download, and
				// then no item is shown.
				if (!result.equals("")) {
					loadSportData(plans.get(0), true);
				}
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					String mtoken = SPHelper.getBaseMsg(
							StudyActivity.this, "mtoken", "mtoken");
					Map<String, String> maps = new HashMap<String, String>();
					maps.put("mtoken", mtoken);
					// Each item is fetched in list order; an empty or missing body is not written,
					// but the loop goes on to the next item.
					for (MyPlan item : plans) {
						String url = "http://www.sample-host.example/api/phone/down_sport_animate?filename="
								+ item.getSportanimate();
						byte[] bytes = HttpHelper.download(url, maps);
						FileUtils file = new FileUtils("stepic");
						// The folder is created before the first write so saveGif has a place to
						// put the file.
						file.createSDDir();
						String animatePath = resolveAnimatePath(file,
								item.getSportanimate());
						if (animatePath != null && bytes != null
								&& bytes.length > 0) {
							HttpHelper.saveGif(animatePath, bytes);
						}
					}
					return plans.get(0).getSportanimate();
				} catch (Exception e) {
					ToastManager.show(StudyActivity.this, getResources()
							.getString(R.string.wangluoyic), 2000);
					return "";
				}
			}
		}.execute("");
	}

	// 根据计划的ID得到当次计划的相关数据
	void getPlanData() {
		// Only a positive id is requested; otherwise the start button stays disabled and the
		// plan-missing toast is shown.
		if (this.planid > 0) {
			Map<String, Object> maps = new HashMap<String, Object>();
			maps.put("planid", this.planid);
			BaseAsyncTask planTask = new BaseAsyncTask(
					"http://www.sample-host.example/api/phone/get_plan_by_planid", maps, HttpType.Get,
					"", this) {
				@Override
				public void handler(String param) {
					try {
						// A status of 0 carries partid and the item list, which Gson parses from
						// the same reply into ClassStudy.
						JSONObject res = new JSONObject(param);
						int status = res.getInt("status");
						if (status == 0) {
							partid = res.getInt("partid");
							ClassStudy cls = new Gson().fromJson(param, ClassStudy.class);
							plans = cls.getData();
							loadPlanData();
						} else {
							setInvalidStartBtn();
							mydialog.dismiss();
							ToastManager.show(StudyActivity.this, getResources()
									.getString(R.string.jihuabucunzai), 2000);
						}
					} catch (Exception e) {
						e.printStackTrace();
						setInvalidStartBtn();
						mydialog.dismiss();
						ToastManager.show(StudyActivity.this, getResources()
								.getString(R.string.wangluoyic), 2000);
					}
				}
			};
			planTask.execute("");
		} else {
			setInvalidStartBtn();
			mydialog.dismiss();
			ToastManager.show(this,
					getResources().getString(R.string.jihuabucunzai), 2000);
		}
	}

	// 设置无效按钮
	void setInvalidStartBtn() {
		// Also used once a session starts, so the start button cannot be pressed a second time.
		btStart.setEnabled(false);
		btStart.setBackgroundResource(CommHelper.getGender(this).equals("M") ? R.drawable.man_stop
				: R.drawable.women_stop);
	}

	// 得到全更情景模式
	void getQPlan() {
		// The scene routine is requested with no parameters; its reply uses the same ClassStudy
		// shape as a plan.
		Map<String, Object> maps = new HashMap<String, Object>();
		new BaseAsyncTask("http://www.sample-host.example/api/phone/get_scene_body_sport", maps,
				HttpType.Get, "", this) {
			@Override
			public void handler(String param) {
				try {
					JSONObject res = new JSONObject(param);
					int status = res.getInt("status");
					if (status == 0) {

						ClassStudy cls = new Gson().fromJson(param, ClassStudy.class);
						plans = cls.getData();
						loadPlanData();
					}
				} catch (Exception e) {
					e.printStackTrace();
					setInvalidStartBtn();
					mydialog.dismiss();
					ToastManager.show(StudyActivity.this, getResources()
							.getString(R.string.wangluoyic), 2000);
				}
			}
		}.execute("");
	}

	private void initView() {
		findViewById(R.id.ll_exit).setOnClickListener(this);
		progress = findViewById(R.id.progress);
		btStart = findViewById(R.id.bt_start);
		btStart.setOnClickListener(this);
		tvTime = findViewById(R.id.tv_time);
		tvGroup = findViewById(R.id.tv_group);
		tvPart = findViewById(R.id.tv_part);
		tvBody = findViewById(R.id.tv_body);
		buttombar = findViewById(R.id.buttombar);
		layout_actionbar = findViewById(R.id.layout_actionbar);
		// Read before initdata runs, which styles the buttons with it.
		sex = CommHelper.getGender(this);

		gif1 = findViewById(R.id.gif1);
		backtimer = findViewById(R.id.backtimer);
		mydialog = CommHelper.createLoadingDialog(StudyActivity.this, "",
				CommHelper.getGender(this));
		mydialog.show();
		// Created once here and reused for every rest countdown.
		resTimer = new Timer();
	}

	/**
	 * With showcancel false the single button closes the dialog and the activity; with it true,
	 * params[0] must hold the class id of the suggested plan, and confirming replaces the current
	 * plan.
	 */
	void showDialog(String content, int titleresid, boolean showcancel,
			final Object[] params) {

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		dialog.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.daily_advise, null);
		LinearLayout layout1 = view.findViewById(R.id.layout1);
		layout1.setBackgroundResource(CommHelper.getGender(this).equals("M") ? R.drawable.edittext_bg_blue
				: R.drawable.edittext_bg_red);

		Button cancel = view.findViewById(R.id.bt_close);
		cancel.setVisibility(showcancel ? View.VISIBLE : View.GONE);
		TextView textView2 = view.findViewById(R.id.textView2);

		Button btn = view.findViewById(R.id.bt_conf);
		TextView tv_title = view.findViewById(R.id.title);
		// Hidden when no title resource is passed.
		tv_title.setVisibility(titleresid == 0 ? View.GONE : View.VISIBLE);
		tv_title.setText(getResources().getString(titleresid));
		btn.setBackgroundResource(CommHelper.getBtnImage(CommHelper
				.getGender(this)));
		textView2.setText(content);
		if (!showcancel) {
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goneDialog();
					finish();
				}
			});
		} else {
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id is sent to delPlan and then to createPlan for the new plan.
					int _classid = Integer.parseInt(params[0].toString());
					mydialog = CommHelper.createLoadingDialog(StudyActivity.this,
							"", CommHelper.getGender(StudyActivity.this));
					mydialog.show();
					delPlan(_classid);
				}
			});
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goneDialog();
					finish();
				}
			});
		}

		dialog.setContentView(view);
		dialog.show();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// The dialog is 70 pixels narrower than the screen; the size is applied after show so it
		// overrides the layout's own size.
		lp.width = display.getWidth() - 70; // 设置宽度
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Deletes the current plan and, only when that succeeds, creates the new one for classid;
	 * failures close the loading dialog and show a toast.
	 */
	void delPlan(final int classid) { // 删除之前的计划
		Map<String, Object> mp = new HashMap<String, Object>();
		mp.put("planid", this.planid);
		new BaseAsyncTask("http://www.sample-host.example/api/phone/del_plan_by_planid", mp,
				HttpType.Post, "", this) {
			@Override
			public void handler(String param) {
				try {
					JSONObject obj = new JSONObject(param);
					int status = obj.getInt("status");
					if (status == 0) {
						createPlan(classid); // 制定新计划
					} else {
						mydialog.dismiss();
						ToastManager.show(StudyActivity.this, getResources()
								.getString(R.string.losser), 2000);
					}
				} catch (Exception e) {
					mydialog.dismiss();
					ToastManager.show(StudyActivity.this, getResources()
							.getString(R.string.wangluoyic), 2000);
				}
			}
		}.execute("");
	}

	void createPlan(final int classid) {
		Map<String, Object> mp = new HashMap<String, Object>();
		// classid, plantyp and partid together describe the plan to create; partid holds 0 if
		// getPlanData never set it.
		mp.put("classid", classid);
		mp.put("plantyp", this.plantyp);
		mp.put("partid", this.partid);
		new BaseAsyncTask("http://www.sample-host.example/api/phone/create_mem_plan", mp,
				HttpType.Post, "", this) {
			@Override
			public void handler(String param) {
				// The loading dialog is closed before the reply is read, so it goes away whether
				// the request succeeds or fails.
				mydialog.dismiss();
				try {
					JSONObject obj = new JSONObject(param);
					int status = obj.getInt("status");
					if (status == 0) {
						// Closing the activity on success ends this session; the new plan is not
						// started here.
						finish();
					} else {
						ToastManager.show(StudyActivity.this, getResources()
								.getString(R.string.losser), 2000);
					}
				} catch (Exception e) {
					ToastManager.show(StudyActivity.this, getResources()
							.getString(R.string.wangluoyic), 2000);
				}
			}
		}.execute("");
	}

	PeriodictestAdapter testAdapter; // 适配器

	/**
	 * The dialog passed to DialogManager is local and separate from the loading dialog field; when
	 * the user finishes the test, the adapter's total score goes to checkPlanScore.
	 */
	void showTest() {
		testAdapter = new PeriodictestAdapter(StudyActivity.this, testlist);
		Dialog mydialog = new Dialog(this, R.style.MyDialog);
		dialogMana = new DialogManager(mydialog, this,
				new DialogManager.DialogListener() {
					@Override
					public void finish() {
						checkPlanScore(testAdapter.getScore());
					}
				});
		/* 设置适配器信息 */
		dialogMana.setListAdapter(testAdapter);
		dialogMana.showTest(); // 显示测试
	}

	// 隐藏dialog
	void goneDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Pauses the animation only; nothing starts playback here.
	 */
	void aimateStart() {
		gif1.setPaused(true);
	}

	/* 判断某一计划的成绩 */
	void checkPlanScore(int score) {
		// The server compares the score with the plan. A strength of 0, or a classid of "null",
		// means the load was right; any other value leads to the offer to switch plans.
		Map<String, Object> mp = new HashMap<String, Object>();
		mp.put("planid", this.planid);
		mp.put("score", score);
		new BaseAsyncTask("http://www.sample-host.example/api/phone/save_plantest_res", mp,
				HttpType.Post, "", this) {
			@Override
			public void handler(String param) {
				try {
					JSONObject obj = new JSONObject(param);
					int status = obj.getInt("status");
					if (status == 0) {
						int stre = obj.getInt("strength"); // 强度
						dialogMana.hide(); // 隐藏主试图
						if (stre == 0 || obj.getString("classid").equals("null")) {// 强度很正确的
							showDialog(getResources().getString(
									R.string.sportnormal), R.string.pilaotes,
									false, null);
						} else {// 训练高于或低于标准值
							String desc1 = getResources().getString(
									R.string.checksport);
							// A strength of 2 picks huashu[1], the "more" message, and -1 picks
							// huashu[0], the "less" one.
							int[] huashu = { R.string.sportless,
									R.string.sportmore };
							String cont = String.format(desc1, getResources()
									.getString(huashu[stre >= 0 ? 1 : 0]));
							// The confirm button reads this class id to delete the plan and create
							// the new one.
							showDialog(cont, R.string.pilaotes, true,
									new Object[] { obj.getInt("classid") });
						}
					}
				} catch (Exception e) {
					ToastManager.show(StudyActivity.this, getResources()
							.getString(R.string.wangluoyic), 2000);
				}
			}
		}.execute("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_exit: // 退出
			// All three stops run before finish so no music or timer keeps firing into a closed
			// activity.
			cancelPlay();
			cancelCountdown();
			cancelRestCountdown();
			finish();
			break;
		case R.id.bt_start:
			setInvalidStartBtn();
			// currentIndex is still 0 at the first start, so the bar begins empty.
			progress.setProgress(currentIndex);
			playGame();
			break;
		}
	}

	/**
	 * Called when a rest ends or is skipped: it plays the next item if one is left, otherwise it
	 * ends the session by the routine's type.
	 */
	void initAnimate() {
		if (currentIndex < plans.size())
			playGame();
		else {
			gif1.setPaused(true);
			// The scene routine has no planid, so it skips finish_plan and shows the advice
			// directly.
			if (typ.equals("qzjs")) {
				getAdvise();
			} else {
				finishPlan();
			}
		}
	}

	/* 计划提前结束时提醒 */
	private void specialAlert() {
		// Offered when the server reports the plan was not fully done: one button creates the plan
		// again from _classid, and the other leaves as the exit button does.
		specialDialog = new Dialog(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_finish, null);
		Button bt_exitplan = view.findViewById(R.id.bt_exitplan);
		Button bt_testagain = view.findViewById(R.id.bt_testagain);
		bt_testagain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mydialog = CommHelper.createLoadingDialog(StudyActivity.this,
						"", CommHelper.getGender(StudyActivity.this));
				mydialog.show();
				createPlan(_classid); // 重新定制计划
			}
		});
		bt_exitplan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				specialDialog.dismiss();
				cancelPlay();
				cancelCountdown();
				cancelRestCountdown();
				finish();
			}
		});

		bt_testagain.setBackgroundResource(CommHelper.getGender(this).equals(
				"M") ? R.drawable.bg_bt_blue : R.drawable.bg_bt_red);

		specialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		specialDialog.setCanceledOnTouchOutside(false);
		specialDialog.setContentView(view);
		specialDialog.show();
	}

	/* 标记计划为已经完成 */
	void finishPlan() {
		// The reply picks the next screen: finished "0" opens the early-finish alert, a data of
		// "null" or a scene session shows advice, and any other reply is parsed as test questions.
		Map<String, Object> mp = new HashMap<String, Object>();
		mp.put("planid", this.planid);
		new BaseAsyncTask("http://www.sample-host.example/api/phone/finish_plan", mp,
				HttpType.Post, "", this) {
			@Override
			public void handler(String param) {
				try {
					JSONObject obj = new JSONObject(param);
					int status = obj.getInt("status");
					if (status == 0) {
						String data = obj.getString("data");
						if (obj.getString("finished").equals("0")) { // 训练提前结束
																		// 提醒
							specialAlert();
						} else if (data.equals("null")
								|| typ.equals("qzjs")) { // 情景模式/新的计划中没有动作
							getAdvise();
						} else {
							PlanTest plantest = new Gson().fromJson(param, PlanTest.class);
							testlist = plantest.getData();
							showTest(); // 显示测试
						}
					}
				} catch (Exception e) {
					ToastManager.show(StudyActivity.this, getResources()
							.getString(R.string.wangluoyic), 2000);
				}
			}
		}.execute("");
	}

	// 得到运动建议_GetAdvise
	void getAdvise() {
		// Shows the content field in a dialog whose only button closes the activity.
		Map<String, Object> maps = new HashMap<String, Object>();
		new BaseAsyncTask("http://www.sample-host.example/api/phone/get_advise", maps,
				HttpType.Get, "", this) {
			@Override
			public void handler(String param) {
				try {
					JSONObject obj = new JSONObject(param);
					int status = obj.getInt("status");
					if (status == 0) {
						String data = obj.getString("content");
						showDialog(data, R.string.daily_advise, false, null);
					}
				} catch (Exception e) {
					ToastManager.show(StudyActivity.this, getResources()
							.getString(R.string.wangluoyic), 2000);
				}
			}
		}.execute("");
	}

	/**
	 * Starts the item at currentIndex; both start paths raise currentIndex, which every later step
	 * relies on.
	 */
	void playGame() {
		MyPlan myplan = plans.get(currentIndex);
		String styp = myplan.getSporttyp();

		if (styp.equals("0")) { // 倒计时
			playTimer(myplan);
		} else if (styp.equals("1")) {
			loadMusic(myplan);
		}
		// The animation was loaded paused by loadSportData and starts moving together with the
		// timer or music.
		gif1.setPaused(false);
	}

	// 显示休息倒计时，最后一个动作后直接结束
	void initAlertRest() {
		// After an item starts currentIndex is at least 1, so this shows a rest only while items
		// remain; after the last item it goes to initAnimate, which ends the session.
		if (currentIndex != 0 && currentIndex < plans.size()) {
			alertRest();
			// 休息倒计时
			resbaktm = new ResBackTimer();
			// The first tick comes after 500 ms, then one each second.
			resTimer.schedule(resbaktm, 500, 1000);
		} else
			initAnimate();
	}

	/**
	 * A new Timer is made each time because cancelCountdown cancels the old one, and a cancelled
	 * Timer cannot take new tasks.
	 */
	void playTimer(MyPlan plan) {
		cancelCountdown();
		timer = new Timer();
		mytimertask = new MyTimerTask();
		timer.schedule(mytimertask, 1000, 1000);
		currentIndex++;
	}

	/**
	 * The track is opened from the app's assets by its mapped name, and currentIndex advances once
	 * playback begins.
	 */
	void loadMusic(MyPlan plan) {
		FileDescriptor fileDescriptor = CommHelper.getAssetsFile(
				StudyActivity.this,
				CommHelper.getMusicNm(plan.getMusicnm()));
		playMusic(fileDescriptor);
		currentIndex++;
	}

	void playMusic(FileDescriptor fileDescriptor) {
		// Releases any earlier player so only one track plays at a time.
		cancelPlay();
		try {
			mediaplayer = new MediaPlayer();
			mediaplayer.setDataSource(fileDescriptor);
			mediaplayer.prepare();
			mediaplayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A track that fails to open still posts the end-of-item message, so the session moves
			// on as if it had finished.
			myPlayHandler.sendMessage(new Message());
		}
		mediaplayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// After the last plan the player is released. Either way, the rest of the flow runs
				// on the main thread through myPlayHandler, the same as for countdown plans.
				if (currentIndex >= plans.size()) // 播放完毕后
					cancelPlay();
				myPlayHandler.sendMessage(new Message());
			}
		});
	}

	/* 歌曲播放完毕后执行 */
	Handler myPlayHandler = new Handler() {
		// Runs on the main thread after a track ends and mirrors the countdown end path in
		// handler: progress, pause, show the next item, then rest.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progress.setProgress(currentIndex);
			gif1.setPaused(true);
			initPageMsg();
			initAlertRest();
		}
	};

	/**
	 * Nothing is shown after the last item, since currentIndex then equals the item count.
	 */
	void initPageMsg() {
		if (currentIndex < plans.size()) {
			loadSportData(plans.get(currentIndex), true);
		}
	}

	// 停止播放歌曲
	void cancelPlay() {
		// Setting the field to null makes repeated calls harmless, as when exit is followed by
		// onDestroy.
		if (mediaplayer != null) {
			mediaplayer.release();
			mediaplayer = null;
		}
	}

	// 停止计时器
	void cancelCountdown() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// 停止计时器
	void cancelRestCountdown() {
		if (resTimer != null) {
			resTimer.cancel();
			resTimer = null;
		}
	}

	// 执行倒计时时间
	class MyTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's background thread, so it only posts a message; handler then changes
		 * the views on the main thread.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			handler.sendMessage(msg);
		}
	}

	void stopCountdownTask() {
		if (mytimertask != null)
			mytimertask.cancel();
	}

	void stopRestTask() {
		if (resbaktm != null)
			resbaktm.cancel();
	}

	@Override
	protected void onDestroy() {
		/* 停止所有的声音和计时器 */
		cancelPlay(); // 提示的声音
		// Each stop is null-checked, so this is harmless after the exit button has already run
		// them.
		cancelCountdown(); // 倒计时
		cancelRestCountdown();
		unlockScreen();
		super.onDestroy();
	}

	// 关闭屏幕常亮
	void unlockScreen() {
		// Releases the lock taken in acquireWakeLock so the screen may dim and turn off again.
		if (wakeLock != null)
			wakeLock.release();
	}

	/**
	 * Ticks once a second during a countdown item: each tick lowers the counter by one, and the
	 * tick after it reaches 0 stops the timer and moves on.
	 */
	Handler handler = new Handler() {
		// 中间的数字
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (initbacktimer > 0) {
				initbacktimer--;
				backtimer.setText(initbacktimer + "");
			} else {
				if (timer!=null){
					timer.cancel();
				}
				progress.setProgress(currentIndex);
				gif1.setPaused(true);
			
				initPageMsg();
				// Shows the rest for the item just finished, or ends the session if it was the
				// last.
				initAlertRest();
			}
		}
	};

	/**
	 * Rest tick task; like MyTimerTask, it only posts to restHandler from the Timer thread.
	 */
	class ResBackTimer extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			restHandler.sendMessage(msg);
		}
	}
	/* 提示框 */
	private DialogManager dialogMana = null;
}
