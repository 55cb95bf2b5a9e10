package com.soltera.marshmallow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.bean.packagedetail.PackageDetailBean;
import com.soltera.marshmallow.bean.refounds.RefoundMerchantListBean;
import com.soltera.marshmallow.bean.refounds.RefoundRecordsListBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every activity that the manifest declares opens, with the extras its code reads. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    @Test
    public void everyDeclaredActivityOpens() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        assertTrue(declared.length >= 29);
        // signed in the way the app does it: a remembered account logs in at the start
        AppHost.signIn("alice");
        for (ActivityInfo info : declared) {
            Intent intent = new Intent()
                    .putExtra("merchantId", 1)
                    .putExtra("sn", "SN0001")
                    .putExtra("detail", JSON.parseObject("{\"packageId\":101,\"packageName\":\"日卡\",\"price\":2,\"oldPrice\":2}", PackageDetailBean.class))
                    .putExtra("bean", info.name.endsWith("RefoundsDetailActivity")
                            ? JSON.parseObject("{\"merchant_id\":2,\"merchant_name\":\"河畔咖啡\",\"money\":\"5.00\"}", RefoundMerchantListBean.class)
                            : JSON.parseObject("{\"id\":1,\"sn\":\"RF0001\",\"money\":\"8.00\",\"status\":2}", RefoundRecordsListBean.class));
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.name);
            AppHost host = AppHost.start(screen, intent).run(100);
            assertNotNull(info.name, host.top());
        }
    }
}
