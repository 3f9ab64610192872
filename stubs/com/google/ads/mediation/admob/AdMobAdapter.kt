/*
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter: it only names whose network extras a
 * banner request carries.
 */
package com.google.ads.mediation.admob

class AdMobAdapter
