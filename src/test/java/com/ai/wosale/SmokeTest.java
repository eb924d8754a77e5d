package com.ai.wosale;
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
public class SmokeTest { @org.junit.Test public void r() { org.junit.Assert.assertEquals("wosale", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.app_name)); } }
