// Stand-in for Crashlytics Beta (not served): an empty kit, only constructed and handed on.
package com.crashlytics.android.beta;

import io.fabric.sdk.android.Kit;

public class Beta extends Kit {
}
