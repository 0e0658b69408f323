/*
 * Fragment that creates a ReferralClient when it is created and starts a referral each time it
 * resumes. Every activity result it receives is forwarded to that client.
 */
package com.facebook.referral;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

@Deprecated
public class ReferralFragment extends Fragment {
  public static final String TAG = "ReferralFragment";

  /**
   * Set in onCreate. onResume and onActivityResult both call it, so they depend on onCreate having
   * run first.
   */
  private ReferralClient referralClient;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    referralClient.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    referralClient = new ReferralClient(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, not only the first one, so a referral is started again after each
    // pause.
    referralClient.startReferral();
  }
}
