// Stand-in for the Baidu Frontia SDK's application base (com.baidu.frontia.FrontiaApplication),
// which the app's Application extends.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
