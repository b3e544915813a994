// Stand-in for Google's User Messaging Platform: it acts for a region where consent is asked.
package com.google.android.ump;

public class FormError {
}
