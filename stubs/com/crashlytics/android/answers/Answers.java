// Stand-in for Crashlytics Answers (not served): an empty kit, only constructed and handed on.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
