// Stand-in for Play Core in-app review: the handle of a granted review flow.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
