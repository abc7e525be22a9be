/*
 * Acts as the launch screen. With a deep link, it opens the screen named by the link's "type"
 * query parameter at once. Otherwise it fades in the logo, then opens the welcome screen on the
 * first run and the main screen on later runs. The first-run flag lives in this activity's own
 * preferences, and back must be pressed twice within four seconds to close the app.
 */
package ua.com.telbetia.boosik.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.NotificationTypes;

public class StartActivity extends AppCompatActivity {

  private ImageView mLogoIv;
  /**
   * Time of the last back press in milliseconds; starting at 0 makes the first press always show
   * the hint.
   */
  private long lastBackPressTime = 0;
  /**
   * Kept so that the hint can be cancelled when the second press exits.
   */
  private Toast toast;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_start);
    // The orientation is fixed and ignores the orientation sensor.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    mLogoIv = findViewById(R.id.logo_iv);
    Intent startIntent = getIntent();
    // Only a data URI with a "type" query parameter counts as a deep link; anything else shows the
    // normal splash.
    if (startIntent != null && startIntent.getData() != null && startIntent.getData().getQueryParameter("type") != null) {
      Uri data = startIntent.getData();
      Logger.e(StartActivity.class.getSimpleName() + " onCreate uri " + data.toString());
      NotificationTypes type;
      try {
        // valueOf needs the exact, case-sensitive name of an enum constant; an unknown type falls
        // back to the splash animation instead of crashing.
        type = NotificationTypes.valueOf(data.getQueryParameter("type"));
      } catch (IllegalArgumentException e) {
        activityAnimation();
        return;
      }
      // NotificationsActivity remains the target for any type that the switch does not handle.
      Intent intent = new Intent(StartActivity.this, NotificationsActivity.class);
      switch (type) {
        case courier_calendar:
          intent = new Intent(StartActivity.this, CalendarActivity.class);
          break;
        case orders_list:
          intent = new Intent(StartActivity.this, OrdersActivity.class);
          break;
        case order_control_rate_average:
          intent = new Intent(StartActivity.this, OrdersActivity.class);
          // The order id is passed as a string and is null if the link has no order_id. Only this
          // type also adds the rate action extra.
          intent.putExtra("ORDER_ID_KEY", data.getQueryParameter("order_id"));
          intent.putExtra("ORDER_ACTION_RATE_KEY", "ORDER_ACTION_RATE");
          break;
        case order_control_average:
          intent = new Intent(StartActivity.this, OrdersActivity.class);
          intent.putExtra("ORDER_ID_KEY", data.getQueryParameter("order_id"));
          break;
        case order_control_courier:
          intent = new Intent(StartActivity.this, OrdersActivity.class);
          intent.putExtra("ORDER_ID_KEY", data.getQueryParameter("order_id"));
          break;
        case parcel_picking_code:
        case parcel_deliver_code:
          intent = new Intent(StartActivity.this, OrdersActivity.class);
          intent.putExtra("ORDER_ID_KEY", data.getQueryParameter("order_id"));
          break;
      }
      // The start screen itself is not finished here.
      startActivity(intent);
    } else {
      activityAnimation();
    }
  }

  private void activityAnimation() {
    // Fades from almost transparent to opaque in 200 ms; setFillAfter keeps the logo opaque after
    // the animation ends.
    AlphaAnimation logoAnimation = new AlphaAnimation(0.01f, 1f);
    logoAnimation.setDuration(200);
    logoAnimation.setFillAfter(true);
    mLogoIv.startAnimation(logoAnimation);
    logoAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // getPreferences is private to this activity, so this flag is kept apart from other
        // screens' preferences.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
        // The flag is written as false only after HelloActivity is started, and apply saves it
        // asynchronously; later launches go to MainActivity.
        if (isFirstRun) {
          startHelloAct();
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("isFirstRun", false);
          editor.apply();
        } else {
          startMainAct();
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  private void startMainAct() {
    Intent mainIntent = new Intent(StartActivity.this, MainActivity.class);
    startActivity(mainIntent);
  }

  private void startHelloAct() {
    Intent helloIntent = new Intent(this, HelloActivity.class);
    startActivity(helloIntent);
  }

  public void changeStatusBarColor(int mColor) {
    Window window = getWindow();
    // Status bar colour needs API 21, and on older versions the call does nothing. Clearing the
    // translucent flag and enabling system bar backgrounds are what let setStatusBarColor take
    // effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(mColor);
    }
  }
  // 2 раза для выхода из приложения
  @Override
  public void onBackPressed() {
    // Example: a first press at 10000 ms shows the hint. A press at 13000 checks 10000 < 9000,
    // which is false, and exits. A press at 15000 checks 10000 < 11000, which is true, so it only
    // shows the hint again.
    if (lastBackPressTime < System.currentTimeMillis() - 4000) {
      toast = Toast.makeText(this, getString(R.string.click_again), Toast.LENGTH_LONG);
      toast.show();
      lastBackPressTime = System.currentTimeMillis();
    } else {
      if (toast != null) {
        toast.cancel();
      }
      finish();
      super.onBackPressed(); //will exit app
      // finishAffinity also closes the activities below this one in the task that share its
      // affinity, not just this screen.
      finishAffinity();
    }
  }
}
