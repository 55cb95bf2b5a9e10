/*
 * Lists a merchant's devices ten to a page, with pull-to-refresh and load-more, and lets the user
 * add a device by MAC address, delete one, take one offline, make one the default manager, or edit
 * its remarks. Each action builds a URL, tags the request with a numeric flag and hands it to
 * DataLoader with this activity as the HttpCallback, and the four onResult overloads branch on
 * that flag. The row callbacks store the tapped device, its position and the new remark in fields,
 * so the success branches can patch deviceList in place without reloading. Every successful full
 * load also writes the raw response to a per-merchant cache file. Later full loads read that file
 * back when the server returns an error code, or when the request fails while resumeCount is still
 * at most one.
 */
package com.soltera.marshmallow.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.device.DeviceBean;
import com.soltera.marshmallow.bean.device.TotalDeviceBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.ui.adapter.DeviceAdapter;
import com.soltera.marshmallow.user.BindCardIdActivity;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.dialog.AddDeviceDialog;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.dialog.AuthenticateDialog;
import com.soltera.marshmallow.view.widght.refreshlayout.BGARefreshLayout;
import com.soltera.marshmallow.view.widght.refreshlayout.RefreshViewHolder;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Request;

/**
 * 设备管理(我的设备)
 */
public class DeviceActivity extends BaseActivity implements HttpCallback, BGARefreshLayout.BGARefreshLayoutDelegate {

    private ListView deviceListView;

    /**
     * Takes the place of refreshLayout when showEmptyTip runs; tapping it reloads page one through
     * onClick.
     */
    private RelativeLayout noDataLayout;

    private TextView noDataText;

    /**
     * Shows onlineCount, which renderDeviceList resets from the server and a successful offline
     * action lowers by one locally.
     */
    private TextView onlineNumView;

    private TextView maxNumView;

    /**
     * Tapping it opens the six-part MAC input dialog through onClick.
     */
    private TextView addDeviceView;

    /**
     * Set by the delete, offline and remarks row callbacks and read when their responses arrive;
     * the set-default callback leaves it untouched because that response triggers a full reload
     * instead.
     */
    private DeviceBean selectedDevice;

    /**
     * The flag 5 and flag 6 success branches remove the element at this index and re-insert
     * selectedDevice there.
     */
    private int selectedPosition; //当前选中

    /**
     * Rebuilt on every tap of the add button; the MAC watchers read its six inputs, and it is
     * dismissed after a successful add.
     */
    private AddDeviceDialog inputMacDialog;

    /**
     * Comes from the intent extra "merchantId", with -1 when the extra is absent; it goes into
     * every request and names the cache folder.
     */
    private int merchantId;

    private ArrayList<DeviceBean> deviceList = new ArrayList<>();

    private DeviceAdapter deviceAdapter;

    private BGARefreshLayout refreshLayout;

    /**
     * After a page response, holds the next page to ask for, which is the server's currentPage
     * plus one; a first page of 1 leaves it at 2.
     */
    private int currentPage = 1;

    /**
     * Page total taken from the server's page.pageNum; onBGARefreshLayoutBeginLoadingMore compares
     * currentPage against it.
     */
    private int pageCount = 1;

    /**
     * Incremented on every onResume; the failure handlers for flag 1 fall back to the cache file
     * only while it is at most one.
     */
    public int resumeCount = 0;

    public int onlineCount = 0;

    private String remarkContent; //当前修改的备注

    /**
     * Built once in initData from StoragePaths.cacheDir and merchantId; the flag 1 success branch
     * writes it and the failure paths read it.
     */
    private String cacheFilePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // Must run before initData, which sets the adapter on deviceListView and the delegate on
        // refreshLayout, both found here.
        initTitleViews();

        initData();

        // Comes after initData because it attaches the row listener to deviceAdapter, which
        // initData creates.
        setTitleClickListeners();

        // Flag 1 is the full load: it shows the progress dialog and is the only flag with the
        // cache fallback.
        requestDevices(1);
    }


    @Override
    protected void initTitleViews() {
        super.initTitleViews();

        onlineNumView = (TextView) findViewById(R.id.tv_device_online_num);

        maxNumView = (TextView) findViewById(R.id.tv_device_max_num);

        addDeviceView = (TextView) findViewById(R.id.tv_device_add_device);

        deviceListView = (ListView) findViewById(R.id.lv_device_list);

        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refershlayout);

        noDataText = (TextView) findViewById(R.id.tv_no_data);

        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Raised after the first load has been sent, so a failure that arrives while this is still
        // one counts as the first entry to the screen.
        resumeCount++;
    }

    @Override
    protected void initData() {
        super.initData();

        centerTitleText.setText(AppUtils.getString(R.string.device_title));

        // With no extra the value is -1, and that -1 is still sent to the server and used in the
        // cache path.
        merchantId = getIntent().getIntExtra("merchantId", -1);

        // The adapter is given deviceList itself, so every add, remove or replace on that list
        // shows up once notifyDataSetChanged is called.
        deviceAdapter = new DeviceAdapter(deviceList, this);
        deviceListView.setAdapter(deviceAdapter);

        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(getApplicationContext(), true));
        // Pull-down then calls onBGARefreshLayoutBeginRefreshing and pull-up calls
        // onBGARefreshLayoutBeginLoadingMore.
        refreshLayout.setDelegate(this);

        // For merchantId 12 the path is cacheDir followed by "12/device.json". cacheDir is
        // joined directly, so it has to carry its own trailing separator. Each merchant gets its
        // own cache file.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(StoragePaths.cacheDir).append(merchantId).append("/device.json");
        cacheFilePath = stringBuilder.toString();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();

        // Both views route their clicks to onClick, which switches on the view id.
        noDataLayout.setOnClickListener(this);

        addDeviceView.setOnClickListener(this);

        // Row buttons in the adapter report back here with the device and its list position.
        deviceAdapter.setListener(new DeviceAdapter.DeviceActionListener() {

            @Override
            public void onDelete(DeviceBean deviceBean, int position) {
                // Saved before the request starts so the flag 4 response knows which object to
                // remove.
                selectedDevice = deviceBean;
                selectedPosition = position;

                requestDeleteDevice(deviceBean);
            }

            @Override
            public void onOffline(DeviceBean deviceBean, int position) {
                // Saved so the flag 6 response can mark this row offline at the same index.
                selectedDevice = deviceBean;
                selectedPosition = position;

                requestDeviceAuth(deviceBean);
            }

            @Override
            public void onSetDefault(DeviceBean deviceBean, int position) {
                // Nothing is saved here, because the flag 8 response reloads the whole list
                // whatever the result.
                requestDeviceManager(deviceBean);
            }

            @Override
            public void onRemarksChanged(DeviceBean deviceBean, String content, int position) {
                selectedDevice = deviceBean;
                selectedPosition = position;
                // Kept until the flag 5 response, which copies it into the device only when the
                // server answers 200.
                remarkContent = content;

                requestUpdateRemarks(deviceBean, content);
            }

        });
    }

    /**
     * 用于设置某个设备为默认的管理设备
     */
    private void requestDeviceManager(DeviceBean deviceBean) {
        // POST request: identify and merchantId are added as params instead of being written into
        // the URL.
        RequestBuilder builder = RequestBuilder.create(this);
        // The flag routes the response in onResult(Object, int), onResult(int, int) and onResult(int): 1 full load, 2
        // pull refresh, 3 load more, 4 delete, 5 remarks, 6 offline, 7 add, 8 set default. A
        // number changed here must also change in those handlers and in onResult(Request, int).
        builder.setFlag(8)
                .setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        // With no cached config the URL is only the path; otherwise the cloudbilling domain comes
        // first, and the same pattern repeats in every request builder here.
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/app/terminal/myDeviceManager");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/myDeviceManager");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString())
                .addParam("identify", deviceBean.identify)
                .addParam("merchantId", String.valueOf(merchantId));

        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 用于将在线的设备下线
     */
    private void requestDeviceAuth(DeviceBean deviceBean) {
        RequestBuilder builder = RequestBuilder.create(this);
        // GET request whose query string is built by hand below.
        builder.setFlag(6).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/api/noauth").append("?identify=").append(deviceBean.identify)
                    .append("&merchantId=").append(merchantId);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/noauth").append("?identify=").append(deviceBean.identify)
                    .append("&merchantId=").append(merchantId);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 设备修改备注
     */
    private void requestUpdateRemarks(DeviceBean deviceBean, String content) {
        RequestBuilder builder = RequestBuilder.create(this);
        // GET request; the result is applied to the list only after a 200 answer.
        builder.setFlag(5).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            // Uri.encode escapes the free-text remark, so for example a space becomes %20 and an
            // ampersand cannot start a new query parameter.
            sb.append("/api/terminal/updDevice").append("?identify=").append(deviceBean.identify)
                    .append("&remarks=").append(Uri.encode(content)).append("&merchantId=").append(merchantId);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/terminal/updDevice").append("?identify=").append(deviceBean.identify)
                    .append("&remarks=").append(Uri.encode(content)).append("&merchantId=").append(merchantId);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 设备删除
     */
    private void requestDeleteDevice(DeviceBean deviceBean) {
        RequestBuilder builder = RequestBuilder.create(this);
        // GET request; on success the flag 4 branch removes selectedDevice from the list.
        builder.setFlag(4).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/api/terminal/device/delete").append("?identify=").append(deviceBean.identify)
                    .append("&merchantId=").append(merchantId);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/terminal/device/delete").append("?identify=").append(deviceBean.identify)
                    .append("&merchantId=").append(merchantId);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.tv_device_add_device:
                // Opens a fresh MAC dialog and replaces any earlier one held in inputMacDialog.
                showAddDeviceDialog();
                break;

            case R.id.rl_no_data:
                // Same flag 1 load as on entry, so the progress dialog and the cache fallback both
                // apply.
                reloadDevices();
                break;
        }
    }

    /**
     * 显示输入 mac 地址对话框
     */
    private void showAddDeviceDialog() {
        // A new dialog is built each time, so the watchers below are bound to the new dialog's
        // fields.
        inputMacDialog = new AddDeviceDialog(this).build();
        inputMacDialog.setTitle(getString(R.string.dialog_input_mac_title));

        inputMacDialog.setNegativeButton(getString(R.string.dialog_input_mac_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).setPositiveButton(getString(R.string.dialog_input_mac_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads all six parts; an empty part still joins in as an empty string between
                // colons.
                String oneContent = inputMacDialog.inputOne.getText().toString();
                String twoContent = inputMacDialog.inputTwo.getText().toString();
                String threeContent = inputMacDialog.inputThree.getText().toString();
                String fourContent = inputMacDialog.inputFour.getText().toString();
                String fiveContent = inputMacDialog.inputFive.getText().toString();
                String sixContent = inputMacDialog.inputSix.getText().toString();

                StringBuilder builder = new StringBuilder();
                // Joins the parts with colons, for example "AA","BB","CC","DD","EE","FF" gives
                // "AA:BB:CC:DD:EE:FF".
                builder.append(oneContent)
                        .append(":")
                        .append(twoContent)
                        .append(":")
                        .append(threeContent)
                        .append(":")
                        .append(fourContent)
                        .append(":")
                        .append(fiveContent)
                        .append(":")
                        .append(sixContent);

                // Six two-character parts plus five colons make 17 characters; only the joined
                // length is checked here, not the length of each part or its characters.
                if (builder.length() == 17) {

                    // Sends the add as flag 7; the dialog is dismissed only when that response is
                    // a 200.
                    requestAddDevice(builder.toString());

                } else {

                    // A wrong length sends no request and shows a format message instead.
                    ToastUtils.show(getString(R.string.device_mac_style_error), Toast.LENGTH_LONG);

                }
            }
        });

        inputMacDialog.show();

        // Each field gets a watcher that, once its own part holds two characters, moves focus to
        // the first part that does not.
        bindMacInputWatcher(inputMacDialog.inputOne);
        bindMacInputWatcher(inputMacDialog.inputTwo);
        bindMacInputWatcher(inputMacDialog.inputThree);
        bindMacInputWatcher(inputMacDialog.inputFour);
        bindMacInputWatcher(inputMacDialog.inputFive);
        bindMacInputWatcher(inputMacDialog.inputSix);
    }

    /**
     * 监听输入mac地址
     */
    private void bindMacInputWatcher(final EditText et) {
        // One anonymous watcher per field; only onTextChanged does any work.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The full text of the field after the change, not only the inserted characters.
                String content = s.toString();

                // Dispatches on the field's view id; an id outside the six cases does nothing.
                switch (et.getId()) {
                    case R.id.et_add_device_one:
                        onMacPartOneChanged(content);
                        break;
                    case R.id.et_add_device_two:
                        onMacPartTwoChanged(content);
                        break;
                    case R.id.et_add_device_three:
                        onMacPartThreeChanged(content);
                        break;
                    case R.id.et_add_device_four:
                        onMacPartFourChanged(content);
                        break;
                    case R.id.et_add_device_five:
                        onMacPartFiveChanged(content);
                        break;
                    case R.id.et_add_device_six:
                        onMacPartSixChanged(content);
                        break;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 第一部分修改地址
     */
    private void onMacPartOneChanged(String content) {
        // Only a part of exactly two characters moves focus; the other parts are scanned in order
        // two to six, and the first whose length is not two gets focus with the cursor at its end.
        if (content.length() == 2) {
            String twoContent = inputMacDialog.inputTwo.getText().toString();
            // For example with parts two and three holding "BB" and "C", the scan passes two and
            // stops at three, placing the cursor after "C".
            if (twoContent.length() == 2) {

                String threeContent = inputMacDialog.inputThree.getText().toString();
                if (threeContent.length() == 2) {

                    String fourContent = inputMacDialog.inputFour.getText().toString();
                    if (fourContent.length() == 2) {

                        String fiveContent = inputMacDialog.inputFive.getText().toString();
                        if (fiveContent.length() == 2) {

                            String sixContent = inputMacDialog.inputSix.getText().toString();
                            // When parts one to six are all complete, focus stays where it is, so
                            // the user can press confirm.
                            if (sixContent.length() != 2) {

                                inputMacDialog.inputSix.requestFocus();
                                // Putting the cursor after the existing text makes further typing
                                // append instead of inserting at the start.
                                inputMacDialog.inputSix.setSelection(sixContent.length());

                            }

                        } else {
                            inputMacDialog.inputFive.requestFocus();
                            inputMacDialog.inputFive.setSelection(fiveContent.length());
                        }

                    } else {
                        inputMacDialog.inputFour.requestFocus();
                        inputMacDialog.inputFour.setSelection(fourContent.length());
                    }

                } else {
                    inputMacDialog.inputThree.requestFocus();
                    inputMacDialog.inputThree.setSelection(threeContent.length());
                }

            } else {
                inputMacDialog.inputTwo.requestFocus();
                inputMacDialog.inputTwo.setSelection(twoContent.length());
            }

        }
    }

    /**
     * 第二部分修改地址
     */
    private void onMacPartTwoChanged(String content) {
        // Same scan as for part one but it starts at part one, so finishing part two while part
        // one is empty sends focus back to part one.
        if (content.length() == 2) {
            String oneContent = inputMacDialog.inputOne.getText().toString();
            if (oneContent.length() == 2) {

                String threeContent = inputMacDialog.inputThree.getText().toString();
                if (threeContent.length() == 2) {

                    String fourContent = inputMacDialog.inputFour.getText().toString();
                    if (fourContent.length() == 2) {

                        String fiveContent = inputMacDialog.inputFive.getText().toString();
                        if (fiveContent.length() == 2) {

                            String sixContent = inputMacDialog.inputSix.getText().toString();
                            if (sixContent.length() != 2) {

                                inputMacDialog.inputSix.requestFocus();
                                inputMacDialog.inputSix.setSelection(sixContent.length());

                            }

                        } else {
                            inputMacDialog.inputFive.requestFocus();
                            inputMacDialog.inputFive.setSelection(fiveContent.length());
                        }

                    } else {
                        inputMacDialog.inputFour.requestFocus();
                        inputMacDialog.inputFour.setSelection(fourContent.length());
                    }

                } else {
                    inputMacDialog.inputThree.requestFocus();
                    inputMacDialog.inputThree.setSelection(threeContent.length());
                }

            } else {
                inputMacDialog.inputOne.requestFocus();
                inputMacDialog.inputOne.setSelection(oneContent.length());
            }

        }
    }
    
    /**
     * 第三部分地址修改
     */
    private void onMacPartThreeChanged(String content) {
        // Same scan, skipping part three itself: parts one, two, four, five and six in that order.
        if (content.length() == 2) {
            String oneContent = inputMacDialog.inputOne.getText().toString();
            if (oneContent.length() == 2) {

                String twoContent = inputMacDialog.inputTwo.getText().toString();
                if (twoContent.length() == 2) {

                    String fourContent = inputMacDialog.inputFour.getText().toString();
                    if (fourContent.length() == 2) {

                        String fiveContent = inputMacDialog.inputFive.getText().toString();
                        if (fiveContent.length() == 2) {

                            String sixContent = inputMacDialog.inputSix.getText().toString();
                            if (sixContent.length() != 2) {

                                inputMacDialog.inputSix.requestFocus();
                                inputMacDialog.inputSix.setSelection(sixContent.length());

                            }

                        } else {
                            inputMacDialog.inputFive.requestFocus();
                            inputMacDialog.inputFive.setSelection(fiveContent.length());
                        }

                    } else {
                        inputMacDialog.inputFour.requestFocus();
                        inputMacDialog.inputFour.setSelection(fourContent.length());
                    }

                } else {
                    inputMacDialog.inputTwo.requestFocus();
                    inputMacDialog.inputTwo.setSelection(twoContent.length());
                }

            } else {
                inputMacDialog.inputOne.requestFocus();
                inputMacDialog.inputOne.setSelection(oneContent.length());
            }

        }
    }

    /**
     * 第四部分地址修改
     */
    private void onMacPartFourChanged(String content) {
        // Same scan, skipping part four: a part of three or more characters also counts as not
        // complete and takes focus.
        if (content.length() == 2) {
            String oneContent = inputMacDialog.inputOne.getText().toString();
            if (oneContent.length() == 2) {

                String twoContent = inputMacDialog.inputTwo.getText().toString();
                if (twoContent.length() == 2) {

                    String threeContent = inputMacDialog.inputThree.getText().toString();
                    if (threeContent.length() == 2) {

                        String fiveContent = inputMacDialog.inputFive.getText().toString();
                        if (fiveContent.length() == 2) {

                            String sixContent = inputMacDialog.inputSix.getText().toString();
                            if (sixContent.length() != 2) {

                                inputMacDialog.inputSix.requestFocus();
                                inputMacDialog.inputSix.setSelection(sixContent.length());

                            }

                        } else {
                            inputMacDialog.inputFive.requestFocus();
                            inputMacDialog.inputFive.setSelection(fiveContent.length());
                        }

                    } else {
                        inputMacDialog.inputThree.requestFocus();
                        inputMacDialog.inputThree.setSelection(threeContent.length());
                    }

                } else {
                    inputMacDialog.inputTwo.requestFocus();
                    inputMacDialog.inputTwo.setSelection(twoContent.length());
                }

            } else {
                inputMacDialog.inputOne.requestFocus();
                inputMacDialog.inputOne.setSelection(oneContent.length());
            }

        }
    }

    /**
     * 第五部分地址修改
     */
    private void onMacPartFiveChanged(String content) {
        // Same scan, skipping part five; part six is the last one checked.
        if (content.length() == 2) {
            String oneContent = inputMacDialog.inputOne.getText().toString();
            if (oneContent.length() == 2) {

                String twoContent = inputMacDialog.inputTwo.getText().toString();
                if (twoContent.length() == 2) {

                    String threeContent = inputMacDialog.inputThree.getText().toString();
                    if (threeContent.length() == 2) {

                        String fourContent = inputMacDialog.inputFour.getText().toString();
                        if (fourContent.length() == 2) {

                            String sixContent = inputMacDialog.inputSix.getText().toString();
                            if (sixContent.length() != 2) {

                                inputMacDialog.inputSix.requestFocus();
                                inputMacDialog.inputSix.setSelection(sixContent.length());

                            }

                        } else {
                            inputMacDialog.inputFour.requestFocus();
                            inputMacDialog.inputFour.setSelection(fourContent.length());
                        }

                    } else {
                        inputMacDialog.inputThree.requestFocus();
                        inputMacDialog.inputThree.setSelection(threeContent.length());
                    }

                } else {
                    inputMacDialog.inputTwo.requestFocus();
                    inputMacDialog.inputTwo.setSelection(twoContent.length());
                }

            } else {
                inputMacDialog.inputOne.requestFocus();
                inputMacDialog.inputOne.setSelection(oneContent.length());
            }

        }
    }

    /**
     * 第六部分地址修改
     */
    private void onMacPartSixChanged(String content) {
        // As the last field it checks parts one to five and focuses the first that is not two
        // characters long; if all are complete, focus does not move.
        if (content.length() == 2) {
            String oneContent = inputMacDialog.inputOne.getText().toString();
            if (oneContent.length() == 2) {

                String twoContent = inputMacDialog.inputTwo.getText().toString();
                if (twoContent.length() == 2) {

                    String threeContent = inputMacDialog.inputThree.getText().toString();
                    if (threeContent.length() == 2) {

                        String fourContent = inputMacDialog.inputFour.getText().toString();
                        if (fourContent.length() == 2) {

                            String fiveContent = inputMacDialog.inputFive.getText().toString();
                            if (fiveContent.length() != 2) {

                                inputMacDialog.inputFive.requestFocus();
                                inputMacDialog.inputFive.setSelection(fiveContent.length());

                            }

                        } else {
                            inputMacDialog.inputFour.requestFocus();
                            inputMacDialog.inputFour.setSelection(fourContent.length());
                        }

                    } else {
                        inputMacDialog.inputThree.requestFocus();
                        inputMacDialog.inputThree.setSelection(threeContent.length());
                    }

                } else {
                    inputMacDialog.inputTwo.requestFocus();
                    inputMacDialog.inputTwo.setSelection(twoContent.length());
                }

            } else {
                inputMacDialog.inputOne.requestFocus();
                inputMacDialog.inputOne.setSelection(oneContent.length());
            }

        }
    }

    /**
     * 重新刷新设备列表
     */
    private void reloadDevices() {
        // Full reload of page one with flag 1.
        requestDevices(1);
    }

    /**
     * 获取设备请求
     */
    public void requestDevices(int flag) {
        // Serves all three list flags: 1 for a full load, 2 for pull refresh and 3 for load more.
        RequestBuilder builder = RequestBuilder.create(this);
        // Flags 1 and 2 ask for page 1. Flag 3 asks for the currentPage that the last response
        // advanced, which a failed request leaves as it was.
        int page = flag == 1 || flag == 2 ? 1 : currentPage;
        // The same flag comes back in onResult, which decides whether the page replaces the list
        // or is appended to it.
        builder.setFlag(flag)
                .setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            // Page size is fixed at ten rows per request.
            sb.append("/app/terminal/devices").append("?page=").append(page)
                    .append("&num=").append("10")
                    .append("&merchantId=").append(merchantId);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/devices").append("?page=").append(page)
                    .append("&num=").append("10")
                    .append("&merchantId=").append(merchantId);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 添加设备
     */
    private void requestAddDevice(String identify) {
        RequestBuilder builder = RequestBuilder.create(this);
        // POST request; identify is either the colon-joined MAC from the dialog or the identify
        // held in AuthCache.
        builder.setFlag(7)
                .setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/app/terminal/addDevice");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/addDevice");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString())
                .addParam("identify", identify)
                .addParam("merchantId", String.valueOf(merchantId))
        ;

        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();

    }

    /**
     * 渲染展示设备列表
     */
    private void renderDeviceList(String mess) {
        // Clears first, so the parsed page replaces the whole list; flag 1, flag 2 and the cache
        // reads all pass through here.
        deviceList.clear();

        // mess is the JSON body of a device page, from the server or from the cache file.
        TotalDeviceBean totalDeviceBean = JSON.parseObject(mess, TotalDeviceBean.class);
        // onlineCount is reset from the server value so that local decrements after offline
        // actions start from the reported number.
        onlineCount = totalDeviceBean.onlineNum;
        onlineNumView.setText(String.valueOf(totalDeviceBean.onlineNum));
        // The limit text puts the share value between two string resources.
        maxNumView.setText(AppUtils.getString(R.string.device_acount_most_allow_before)
                + String.valueOf(totalDeviceBean.share)
                + AppUtils.getString(R.string.device_acount_most_allow_after));

        if (totalDeviceBean.page.list.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);

            noDataLayout.setVisibility(View.GONE);

            // For example a response for page 1 sets currentPage to 2, the page that a later
            // load-more will ask for.
            currentPage = totalDeviceBean.page.currentPage + 1;
            pageCount = totalDeviceBean.page.pageNum;

            deviceList.addAll(totalDeviceBean.page.list);
            deviceAdapter.notifyDataSetChanged();
        } else {
            // An empty page swaps in the empty view and then asks whether to add the device in
            // use.
            showEmptyTip(AppUtils.getString(R.string.device_no_record));
            //提示添加当前使用设备
            final AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
            // Not cancelable, so the user has to pick yes or no.
            alertCustomDialog.setCancelable(false);
            alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
            alertCustomDialog.setMessage(AppUtils.getString(R.string.device_is_add_current_devices));
            alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Sends this device's identify from AuthCache as flag 7, whose success reloads
                    // the list; the same prompt appears each time an empty page is rendered.
                    AuthBean authBean = AuthCache.get();
                    requestAddDevice(authBean.identify);
                }
            }).setNegativeButton(AppUtils.getString(R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            alertCustomDialog.show();
        }
    }

    @Override
    public void onResult(Request request, int flag) {
        // Every flag except 2 and 3 shows the progress dialog; those two end with endRefreshing or
        // endLoadingMore instead.
        if (flag == 1 || flag == 4 || flag == 5 || flag == 6 || flag == 7|| flag == 8) {
            showProgressDialog(null);
        }
    }

    @Override
    public void onResult(Object response, int flag) {
        // mess is parsed as a device page on code 200 for flags 1 to 3, and shown as message text
        // in the other branches.
        BaseBean baseBean = (BaseBean) response;
        String mess = baseBean.mess;

        if (flag == 1) {
            dismissProgressDialog();

            Logger.log("main", "::" + mess);
            if (baseBean.code == 200) {
                // The cache is written before rendering, so each 200 full load replaces the cached
                // page.
                CommonUtils.writeStringToFile(mess, cacheFilePath);

                renderDeviceList(mess);
            } else {
                // An error code falls back to the cache file if it exists, whatever resumeCount
                // is, unlike the failure overloads.
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    renderDeviceList(json);
                } else {
                    // With no cache, the server's own message fills the empty view.
                    showEmptyTip(baseBean.mess);
                }
            }

        } else if (flag == 2) {
            // Ends the header animation before either branch so it never stays open.
            refreshLayout.endRefreshing();

            if (baseBean.code == 200) {

                renderDeviceList(mess);

            } else {
                // An error hides the list behind the empty view; deviceList itself is left as it
                // was.
                showEmptyTip(mess);
            }

        } else if (flag == 3) {
            // Load more appends without clearing, so rows already shown stay in place.
            refreshLayout.endLoadingMore();

            if (baseBean.code == 200) {

                TotalDeviceBean totalDeviceBean = JSON.parseObject(mess, TotalDeviceBean.class);

                // Example with three pages: after page 2, currentPage becomes 3 and pageCount 3,
                // so one more load-more is allowed; after page 3 it becomes 4 and loading stops.
                currentPage = totalDeviceBean.page.currentPage + 1;
                pageCount = totalDeviceBean.page.pageNum;

                deviceList.addAll(totalDeviceBean.page.list);
                deviceAdapter.notifyDataSetChanged();

            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }

        } else if (flag == 4) {
            dismissProgressDialog();

            if (baseBean.code == 200) {

                ToastUtils.show(mess, Toast.LENGTH_LONG);

                // Removes by object, matching through equals, so the position saved with the tap
                // is not used here.
                deviceList.remove(selectedDevice);
                deviceAdapter.notifyDataSetChanged();

                // Removing the last row switches to the empty view; onlineCount is not changed by
                // a delete.
                if (deviceList.size() <= 0) {
                    showEmptyTip(AppUtils.getString(R.string.device_no_record));
                }

            } else {

                ToastUtils.show(mess, Toast.LENGTH_LONG);

            }

        } else if (flag == 5) {
            dismissProgressDialog();

            if (baseBean.code == 200) {

                // Removing the index and re-inserting the same object there replaces it in place
                // with its new remark.
                deviceList.remove(selectedPosition);

                selectedDevice.remarks = remarkContent;
                deviceList.add(selectedPosition, selectedDevice);

                ToastUtils.show(mess, Toast.LENGTH_LONG);

                deviceAdapter.notifyDataSetChanged();

            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }

        } else if (flag == 6) {
            dismissProgressDialog();

            if (baseBean.code == 200) {

                deviceList.remove(selectedPosition);

                // Marks the row offline locally instead of reloading the page.
                selectedDevice.online = 0;
                deviceList.add(selectedPosition, selectedDevice);

                ToastUtils.show(mess, Toast.LENGTH_LONG);

                // The check keeps the count from going below zero.
                if (onlineCount>0) {
                    onlineCount--;
                }

                onlineNumView.setText(String.valueOf(onlineCount));

                deviceAdapter.notifyDataSetChanged();

            } else if (baseBean.code == 399) {

                final AuthenticateDialog alertCustomDialog = new AuthenticateDialog(this).build();
                alertCustomDialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DeviceActivity.this, BindCardIdActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                alertCustomDialog.show();

            } else {

                ToastUtils.show(mess, Toast.LENGTH_LONG);

            }

        } else if (flag == 7) {
            dismissProgressDialog();

            if (baseBean.code == 200) {

                // Null when the add came from the empty-list prompt and the MAC dialog was never
                // opened.
                if (inputMacDialog != null) {
                    inputMacDialog.dismiss();
                }

                ToastUtils.show(mess, Toast.LENGTH_LONG);

                //重新请求刷新
                requestDevices(1);

            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
            
        } else if (flag == 8) {
            dismissProgressDialog();

            // Both codes show the server message; the list is reloaded in either case.
            if (baseBean.code == 200) {

                ToastUtils.show(mess, Toast.LENGTH_LONG);

            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }

            // A full reload shows the default setting as the server now has it.
            requestDevices(1);
            
        }
    }

    /**
     * Handles failures that come with a status; the message depends only on the flag.
     */
    @Override
    public void onResult(int status, int flag) {
        if (flag == 1) {
            dismissProgressDialog();

            // 首次进入页面时回退到本地缓存的设备列表
            if (resumeCount <= 1) {
                // Reads the cached page, if any, so the first entry can still show the last list.
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    renderDeviceList(json);
                } else {
                    // With no cache the empty view shows the load failure text and can be tapped
                    // to retry.
                    showEmptyTip(AppUtils.getString(R.string.data_load_fail));
                }
            } else {
                // After later resumes the list already shown stays on screen and only a message is
                // shown.
                ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
            }

        } else if (flag == 2) {
            refreshLayout.endRefreshing();
            // The rows from before the refresh stay visible.
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);

        } else if (flag == 3) {
            refreshLayout.endLoadingMore();
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
            
        } else {
            // Flags 4 to 8 land here and must dismiss the dialog that onResult(Request, int) showed.
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
            
        }
    }

    /**
     * Same branches as the status overload but with the network error text.
     */
    @Override
    public void onResult(int flag) {
        if (flag == 1) {
            dismissProgressDialog();

            // 首次进入页面时回退到本地缓存的设备列表
            if (resumeCount <= 1) {
                // Same cache fallback as the status overload, limited to when resumeCount is at
                // most one.
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    renderDeviceList(json);
                } else {
                    showEmptyTip(AppUtils.getString(R.string.net_error));
                }
            } else {
                // Later resumes keep the current list and only show the network error message.
                ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
            }

        } else if (flag == 2) {
            refreshLayout.endRefreshing();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);

        } else if (flag == 3) {
            refreshLayout.endLoadingMore();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
            
        } else {
            // Flags 4 to 8 land here and must dismiss the dialog that onResult(Request, int) showed.
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        }
    }

    private void showEmptyTip(String tip) {
        // Hides the whole refresh layout, so pull-to-refresh is unavailable until a tap on the
        // empty view reloads.
        refreshLayout.setVisibility(View.GONE);

        noDataLayout.setVisibility(View.VISIBLE);

        noDataText.setText(tip);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Pull-down always reloads page one with flag 2.
        requestDevices(2);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Stays false unless a page request is actually sent.
        boolean result = false;

        // 只有一页时不加载更多
        if (currentPage != pageCount || currentPage != 1) {
            // Example: one page from the server sets currentPage 2 and pageCount 1, so this is
            // true, and since 2 is not above 2 nothing is shown; with three pages after the last
            // one, currentPage 4 shows the no-more message.
            if (currentPage > pageCount) {
                if (currentPage > 2) {

                    ToastUtils.show(getString(R.string.no_more), Toast.LENGTH_SHORT);

                }
            } else {
                // Asks for currentPage with flag 3, whose response advances currentPage again.
                requestDevices(3);
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // Hides the base class banner for the network state.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        // Shows the same banner while there is no network.
        netStateTipLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onMainToPublic() {
        super.onMainToPublic();

        // Closes this screen whenever the base class reports this event.
        finish();
    }

}
