/*
 * Holds the settings and readings of one device (light, switch, curtain, gateway and others, by
 * devType), plus static helpers over device lists. A device with a serial number counts as a
 * single device. A device without one, as the type/room/subgroup constructor makes, counts as a
 * group device and is identified by type, room and subgroup instead. isSameDevice, findBySn and
 * the remove helpers all branch on that split. The nested classes hold link, serial-port and
 * per-button data; getIp and getConnectState pick Eth or Wifi by the network field, and
 * compareDevices sets the order sortDevices uses.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import com.sufn.android.marshmallow_home.R;

import app.device.config.KeyTypeHelper;

import java.util.Collections;
import java.util.List;

public class DeviceBean {
    public static final int NETWORK_STA = 1;
    public static final int NETWORK_AP = 2;
    public static final int NETWORK_ETH = 4;
    private static final String TAG = "DeviceBean";

    /**
     * Creates a single device keyed by its serial number, with every other field at its default; a
     * null or empty sn would make isGroupDevice true instead.
     */
    public DeviceBean(String sn) {
        this.sn = sn;
    }

    /**
     * Creates a group device: sn stays null, so isGroupDevice is true and identity comes from
     * type, room and subgroup, the three values matchesLocation compares.
     */
    public DeviceBean(int type, int room, int subgroup) {
        this.devType = type;
        this.room = room;
        this.subgroup = subgroup;
    }

    /**
     * Read-only view of the Wi-Fi link; getIp, getConnectState and the ssid/password getters read
     * it whenever network is not NETWORK_ETH.
     */
    public static class Wifi {
        private String pwd; //Wifi：密码。
        private String ssid; //Wifi：名称。
        private int state; //WiFi：连接状态。
        private String ip; //当前工作wifi的ip。

        public String getIp() {
            return ip;
        }

        public String getPwd() {
            return pwd;
        }

        public String getSsid() {
            return ssid;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * Wired-link counterpart of Wifi; getIp and getConnectState read it only when network equals
     * NETWORK_ETH.
     */
    public static class Eth {
        private String ip;
        private int state;

        public String getIp() {
            return ip;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * Serial port settings; parity takes the PARITY_* values and flow control the FLOW_CONTROL_*
     * values. The field initialisers never survive, because the only constructor sets all six
     * fields.
     */
    public static class Serial {
        public static final int PARITY_NONE = 0;
        public static final int PARITY_EVEN = 1;
        public static final int PARITY_ODD = 2;
        public static final int PARITY_MARK = 3;
        public static final int PARITY_SPACE = 4;

        public static final int FLOW_CONTROL_NONE = 0; //不带流控。
        public static final int FLOW_CONTROL_SOFT = 1; //软件流控。
        public static final int FLOW_CONTROL_HARD = 2; //硬件流控。

        private int B;        // 波特率
        private int D = 8;    // 数据位
        private int P = 0;    // 奇偶校验
        private int S = 1;    // 停止位
        private int F = 0;    // 流控
        private int DA = 1;   // 超时

        public Serial(int baudRate, int dataBits, int parity, int stopBits, int flowControl, int readTimeout) {
            this.B = baudRate;
            this.D = dataBits;
            this.P = parity;
            this.S = stopBits;
            this.F = flowControl;
            this.DA = readTimeout;
        }

        public int getBaudRate() {
            return B;
        }

        public int getDataBits() {
            return D;
        }

        public int getReadTimeout() {
            return DA;
        }

        /**
         * Returns DA, the same field getReadTimeout returns, so setReadTimeout changes this value
         * too.
         */
        public int getAddress() {
            return DA;
        }

        public int getFlowControl() {
            return F;
        }

        public int getParity() {
            return P;
        }

        public int getStopBits() {
            return S;
        }

        public void setBaudRate(int baudRate) {
            this.B = baudRate;
        }

        public void setDataBits(int dataBits) {
            this.D = dataBits;
        }

        public void setReadTimeout(int readTimeout) {
            this.DA = readTimeout;
        }

        public void setFlowControl(int flowControl) {
            this.F = flowControl;
        }

        public void setParity(int parity) {
            this.P = parity;
        }

        public void setStopBits(int stopBits) {
            this.S = stopBits;
        }
    }

    public static class SwitchButtons {
        public static final int FILED_TYPES = 1;
        public static final int FILED_SUBTYPES = 2;
        public static final int FILED_ROOMS = 3;
        public static final int FILED_SPECS = 4;
        public static final int FILED_STATES = 5;

        public int[] types;  //各按键的类型。长度与按键个数一致。如果未配置该按键，那么其值为-1。
        public int[] subtypes;  //各按键的子类型。长度与按键个数一致。
        public int[] rooms;  //各按键属于哪个房间。长度与按键个数一致。
        public int[] specs;  //各按键属于哪个专辑。长度与按键个数一致。
        public int[] states;  //各按键的状态。长度与按键个数一致。

        /**
         * counts must not be negative; all five arrays get that length, and subtypes, rooms, specs
         * and states start at 0.
         */
        public SwitchButtons(int counts) {
            types = new int[counts];
            subtypes = new int[counts];
            rooms = new int[counts];
            specs = new int[counts];
            states = new int[counts];

            // 初始化为未配置按键
            for (int i = 0; i < counts; i++) {
                types[i] = -1;
            }
        }

        /**
         * The button count comes from types alone; isValid reads the other arrays at the same
         * indexes, so they must be at least this long.
         */
        public int size() {
            return types == null ? 0 : types.length;
        }

        /**
         * True only when every button passes KeyTypeHelper's check on its type, subtype, spec and
         * room; it stops at the first failure, and a set with zero buttons is valid.
         */
        public boolean isValid() {
            for (int i = 0; i < size(); i++) {
                if (!KeyTypeHelper.isKeyTypeValid(types[i], subtypes[i], specs[i], rooms[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Writes one entry of the array chosen by a FILED_* constant; an unknown field, or an
         * index at or past the array length, is ignored without error. The index must not be
         * negative.
         */
        public void set(int field, int index, int value) {
            int[] values = getArray(field);
            if (values == null) {
                return;
            }
            if (values.length <= index) {
                return;
            }
            values[index] = value;
        }

        /**
         * Returns -1 for an unknown field or an out-of-range index, the same value an unconfigured
         * types entry holds, so callers cannot tell those cases apart.
         */
        public int get(int field, int index) {
            int[] values = getArray(field);
            if (values == null) {
                return -1;
            }
            if (values.length <= index) {
                return -1;
            }
            return values[index];
        }

        /**
         * Returns the live array, not a copy, so writes through it change this object; any field
         * value other than 1 to 5 gives null.
         */
        public final int[] getArray(int field) {
            switch (field) {
                case FILED_TYPES: {
                    return types;
                }
                case FILED_SUBTYPES: {
                    return subtypes;
                }
                case FILED_ROOMS: {
                    return rooms;
                }
                case FILED_SPECS: {
                    return specs;
                }
                case FILED_STATES: {
                    return states;
                }
                default: {
                    return null;
                }
            }
        }

        public int[] getRooms() {
            return rooms;
        }

        public int[] getSpecs() {
            return specs;
        }

        public int[] getSubtypes() {
            return subtypes;
        }

        public int[] getTypes() {
            return types;
        }
    }

    private String model;   //型号。
    private String version;   //版本号。
    private int workingTime;    //工作时间。
    private String iModel;  //自定义型号。
    private int network;   //网络类型。1作为工作wifi接入；2创建热点；4作为有线接入。
    private int state;   //开关状态。0关闭，1打开。
    private int forward;   //转发标识。
    private int openWay;   //开启方式。
    private double level;   //电平值。
    private int on;
    private Serial serial; //串口信息。
    private String sn;   //序列号。
    private int kelvinMin;   //色温最小值。
    private int cool;   //色温冷光值。
    private double levelMax; //电平最大值。
    private double levelMin; //电平最小值。

    private int devType;   //设备类型。域：设备类型。1：灯，2：按键，3：窗帘，4：网关, 5:音乐盒。
    private SwitchButtons buttons;
    private int kelvinMax;   //色温最大值。
    private int currentMax;   //最大电流。
    private int placeManager;   //是否场所管理器。0普通网关，1场所管理器。
    private int heat;   //色温暖光值。
    private int kelvin;   //色温值。
    private int currentPhyMax;   //最大物理电流。
    private int room;   //房间ID，0为全屋。
    private Wifi wifi;   //wifi信息。
    private String name;   //名称。
    private int offTransTime;   //关灯延时进度。
    private int pwrUpKelvin;   //默认开启时色温值。
    private double pwrUpLevel;   //默认开启时亮度值。
    private int pwrUpMode;   //默认开启模式。
    private int onTransTime;   //开灯渐变时间。
    private int consumption;   //耗电量。
    private int autosleep; //休眠时间。
    private int rgb; //rgb值。
    private int lightModel; // 灯模式
    private double travel; // 窗帘总路程
    private Eth eth;  // eth 对象
    private String gw; //网关地址
    private int humidity;  // 湿度
    private int lux; // 亮度
    private int opened;  // 窗帘开关量
    private double powerSavings; // 省电量
    private int occupied; // 占用状态
    private double power; // 功率
    private int subgroup;  // 专辑ID
    private int temperature; // 温度
    private double battery1;
    private double battery2;
    private String series;
    private String[] relaysNames;    //各配置路的名称。
    private int[] relaysButtons;
    private int[] pwmChannels;  //各通道电流占比。
    private int pwmFreqMax;   //PWM频率最大值。
    private int pwmFreqMin;    //PWM频率最小值。
    private int pwmFreqPhyMax;   //PWM频率物理最大值。
    private int pwmFreqPhyMin; //PWM频率物理最小值。
    private int pwrUpRelaysMode; // 继电器默认状态。
    private int pwrUpRgb;   //rgbw灯上电默认模式值
    private int pwrUpScene;   //默认场景。

    public int getOnTransTime() {
        return onTransTime;
    }

    public void setOnTransTime(int onTransTime) {
        this.onTransTime = onTransTime;
    }

    public int getOpenWay() {
        return openWay;
    }

    public void setPwmChannels(int[] pwmChannels) {
        this.pwmChannels = pwmChannels;
    }

    public void setPwmFreqMax(int pwmFreqMax) {
        this.pwmFreqMax = pwmFreqMax;
    }

    public double getPower() {
        return power;
    }

    public void setPwmFreqMin(int pwmFreqMin) {
        this.pwmFreqMin = pwmFreqMin;
    }

    public double getPowerSavings() {
        return powerSavings;
    }

    public void setPwrUpKelvin(int pwrUpKelvin) {
        this.pwrUpKelvin = pwrUpKelvin;
    }

    public int[] getPwmChannels() {
        return pwmChannels;
    }

    public void setPwrUpLevel(double pwrUpLevel) {
        this.pwrUpLevel = pwrUpLevel;
    }

    public int getPwmFreqMax() {
        return pwmFreqMax;
    }

    public void setPwrUpMode(int pwrUpMode) {
        this.pwrUpMode = pwrUpMode;
    }

    public int getPwmFreqMin() {
        return pwmFreqMin;
    }

    public void setPwrUpRelaysMode(int pwrUpRelaysMode) {
        this.pwrUpRelaysMode = pwrUpRelaysMode;
    }

    public int getPwrUpKelvin() {
        return pwrUpKelvin;
    }

    public void setPwrUpRgb(int pwrUpRgb) {
        this.pwrUpRgb = pwrUpRgb;
    }

    public double getPwrUpLevel() {
        return pwrUpLevel;
    }

    public void setPwrUpScene(int pwrUpScene) {
        this.pwrUpScene = pwrUpScene;
    }

    public int getPwrUpMode() {
        return pwrUpMode;
    }

    /**
     * Returns false and writes nothing when relaysButtons is null or index lies outside 0 to
     * length-1; otherwise it stores the button and returns true.
     */
    public boolean setRelayButton(int index, int button) {
        if (relaysButtons == null) {
            return false;
        }
        if (index < 0 || index >= relaysButtons.length) {
            return false;
        }
        relaysButtons[index] = button;
        return true;
    }

    public int getPwrUpRelaysMode() {
        return pwrUpRelaysMode;
    }

    /**
     * Uses the same rule as setRelayButton: false, with no write, for a null array or an
     * out-of-range index.
     */
    public boolean setRelayName(int index, String name) {
        if (relaysNames == null) {
            return false;
        }
        if (index < 0 || index >= relaysNames.length) {
            return false;
        }
        relaysNames[index] = name;
        return true;
    }

    public int getPwrUpRgb() {
        return pwrUpRgb;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    public int getPwrUpScene() {
        return pwrUpScene;
    }

    public void setSerial(Serial serial) {
        this.serial = serial;
    }

    public int[] getRelaysButtons() {
        return relaysButtons;
    }

    public void setSubgroup(int subgroup) {
        this.subgroup = subgroup;
    }

    /**
     * Returns null both when the slot itself holds null and when the array is missing or the index
     * is out of range.
     */
    public String getRelayName(int index) {
        if (relaysNames == null) {
            return null;
        }
        if (index < 0 || index >= relaysNames.length) {
            return null;
        }
        return relaysNames[index];
    }

    public String[] getRelaysNames() {
        return relaysNames;
    }

    public int getRoom() {
        return room;
    }

    public Serial getSerial() {
        return serial;
    }

    /**
     * Never null: a null sn reads as an empty string, and an empty sn is also what marks a group
     * device.
     */
    public String getSn() {
        return sn == null ? "" : sn;
    }

    /**
     * Empty when there is no Wifi object; otherwise it returns Wifi's ssid as stored, which can
     * itself be null.
     */
    public String getWifiSsid() {
        return wifi == null ? "" : wifi.getSsid();
    }

    public int getSubgroup() {
        return subgroup;
    }

    public double getTravel() {
        return travel;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Compares only type, room and subgroup and ignores the serial number, so a single device at
     * the same location also matches.
     */
    public boolean matchesLocation(int type, int room, int subgroup) {
        return devType == type && this.room == room && this.subgroup == subgroup;
    }

    public Wifi getWifi() {
        return wifi;
    }

    /**
     * Two group devices match on location and two single devices match on serial number. A group
     * device never matches a single one, and a null argument never matches.
     */
    public boolean isSameDevice(DeviceBean dev) {
        if (dev == null) {
            return false;
        }
        if (dev.isGroupDevice() && this.isGroupDevice()) {
            return matchesLocation(dev.getDevType(), dev.getRoom(), dev.getSubgroup());
        } else if (!dev.isGroupDevice() && !this.isGroupDevice()) {
            return hasSn(dev.getSn());
        } else {
            return false;
        }
    }

    public String getWifiPassword() {
        return wifi == null ? "" : wifi.getPwd();
    }

    /**
     * isGroupDevice is tested first, so this.sn is non-empty whenever equals runs, and a group
     * device matches no sn, not even null.
     */
    public boolean hasSn(String sn) {
        return !isGroupDevice() && this.sn.equals(sn);
    }

    public int getWorkingTime() {
        return workingTime;
    }

    public int getAutosleep() {
        return autosleep;
    }

    /**
     * A null or empty sn means a group device; every identity check in this class branches on
     * this.
     */
    public boolean isGroupDevice() {
        return TextUtils.isEmpty(sn);
    }

    public SwitchButtons getButtons() {
        return buttons;
    }

    public boolean isGateway() {
        return devType == 4;
    }

    public int getCurrentMax() {
        return currentMax;
    }

    /**
     * isOff and isOn test state for exactly 0 and 1, so any other state value makes both of them
     * false.
     */
    public boolean isOff() {
        return state == 0;
    }

    public int getCurrentPhyMax() {
        return currentPhyMax;
    }

    public boolean isOn() {
        return state == 1;
    }

    public int getDevType() {
        return devType;
    }

    public boolean isPlaceManager() {
        return placeManager == 1;
    }

    /**
     * Picks the icon by devType and on/off state, and any type outside 1 to 6 gives 0. A gateway
     * that is on gets one of two accent icons chosen by isPlaceManager; when off, it gets the
     * plain icon whatever its role.
     */
    public int getIconRes() {
        int res = 0;
        if (getDevType() == 1) { //  灯图标
            res = isOn() ? R.mipmap.ic_light : R.mipmap.ic_light_normal;
        } else if (getDevType() == 3) {   // 窗帘图标
            res = isOn() ? R.mipmap.ic_curtain : R.mipmap.ic_curtain_normal;
        } else if (getDevType() == 2) {   // 开关图标
            res = isOn() ? R.mipmap.ic_switch : R.mipmap.ic_switch_normal;
        } else if (getDevType() == 4) {   // 网关图标
            if (isOn()) {
                res = isPlaceManager() ? R.drawable.ic_gateway_accent2_15 : R.drawable.ic_gateway_accent_15;
            } else {
                res = R.drawable.ic_gateway_15;
            }
        } else if (getDevType() == 5) {   // 音乐盒图标
            res = isOn() ? R.mipmap.ic_music : R.mipmap.ic_music_normal;
        } else if (getDevType() == 6) {   // 串口图标
            res = isOn() ? R.mipmap.ic_serial : R.mipmap.ic_serial_normal;
        }
        return res;
    }

    public int getForward() {
        return forward;
    }

    public String getGw() {
        return gw == null ? "" : gw;
    }

    /**
     * Prefers the custom model iModel when it is non-empty; otherwise it returns getModel, which
     * turns a null model into an empty string.
     */
    public String getDisplayModel() {
        if (TextUtils.isEmpty(iModel)) {
            return getModel();
        } else {
            return iModel;
        }
    }

    public String getIp() {
        String ip = "0.0.0.0";
        if (network == NETWORK_ETH) {
            if (eth != null) {
                ip = eth.getIp();
            }
        } else {
            if (wifi != null) {
                ip = wifi.getIp();
            }
        }
        return ip;
    }

    public void setAutosleep(int autosleep) {
        this.autosleep = autosleep;
    }

    public int getKelvinMax() {
        return kelvinMax;
    }

    public void setButtons(SwitchButtons buttons) {
        this.buttons = buttons;
    }

    public int getKelvinMin() {
        return kelvinMin;
    }

    public void setCurrentMax(int currentMax) {
        this.currentMax = currentMax;
    }

    public double getLevelMax() {
        return levelMax;
    }

    public void setForward(int forward) {
        this.forward = forward;
    }

    public double getLevelMin() {
        return levelMin;
    }

    public void setIModel(String iModel) {
        this.iModel = iModel;
    }

    public int getLightModel() {
        return lightModel;
    }

    public void setKelvinMax(int kelvinMax) {
        this.kelvinMax = kelvinMax;
    }

    public String getModel() {
        return model == null ? "" : model;
    }

    public void setKelvinMin(int kelvinMin) {
        this.kelvinMin = kelvinMin;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setLevelMax(double levelMax) {
        this.levelMax = levelMax;
    }

    public void setLevelMin(double levelMin) {
        this.levelMin = levelMin;
    }

    /**
     * Example: network is 0 and wifi has an ssid, so the result is NETWORK_STA (1); with no Wifi
     * object getWifiSsid gives an empty string and the result is NETWORK_AP (2). Any non-zero
     * network comes back unchanged.
     */
    public int getNetworkType() {
        if (network == 0) {
            // 还未设置网络类型，暂时进行判断：如果设定了wifi ssid，那么就是STA网络；否则默认就是AP网络。
            return TextUtils.isEmpty(getWifiSsid()) ? NETWORK_AP : NETWORK_STA;
        }
        return network;
    }

    public void setLightModel(int lightModel) {
        this.lightModel = lightModel;
    }

    /**
     * Makes the same Eth/Wifi choice as getIp and returns -1 when the chosen object is missing.
     */
    public int getConnectState() {
        if (network == NETWORK_ETH) {
            if (eth != null) {
                return eth.getState();
            }
        } else {
            if (wifi != null) {
                return wifi.getState();
            }
        }
        return -1;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getOffTransTime() {
        return offTransTime;
    }

    public void setOffTransTime(int offTransTime) {
        this.offTransTime = offTransTime;
    }


    /**
     * Returns the first device in list order whose placeManager is 1, or null if none is; the list
     * must not be null.
     */
    public static DeviceBean findPlaceManagerDevice(List<DeviceBean> devices) {
        for (DeviceBean dev : devices) {
            if (dev.isPlaceManager()) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Sorts the given list in place, using compareDevices as the order.
     */
    public static void sortDevices(List<DeviceBean> devices) {
        Collections.sort(devices, (o1, o2) -> compareDevices(o1, o2));
    }

    /**
     * Joins the room key and the gateway name with joinLabel, or gives just the gateway name when
     * the key is empty. A room named Kitchen and a gateway named GW1 give "Kitchen | GW1"; no room
     * and that gateway in room 3 give "3 | GW1"; neither gives "null | null".
     */
    public static String buildTargetLabel(RoomBean room, DeviceBean gw) {
        String roomKey = getTargetKey(room, gw);
        String gwName = gw == null ? "null" : gw.getName();
        return TextUtils.isEmpty(roomKey) ? gwName : joinLabel(roomKey, gwName);
    }

    public static String joinLabel(String room, String gwName) {
        return room + " | " + gwName;
    }

    /**
     * A given room wins. Without one, the gateway's room id is returned as text, and with neither
     * the literal text null is returned.
     */
    public static String getTargetKey(RoomBean room, DeviceBean gw) {
        if (room != null) {
            return room.getName();
        } else if (gw == null) {
            return "null";
        } else {
            return gw.getRoom() + "";
        }
    }

    /**
     * Orders by room, then device type, then subgroup, then model, name and serial number as
     * strings. The string getters map null to an empty string, so compareTo never sees null.
     * Example: rooms 1 and 2 give 1 - 2 = -1, so the room-1 device sorts first whatever its later
     * keys.
     */
    public static int compareDevices(DeviceBean dev1, DeviceBean dev2) {
        int delta = dev1.getRoom() - dev2.getRoom();
        if (delta == 0) {
            delta = dev1.getDevType() - dev2.getDevType();
            if (delta == 0) {
                delta = dev1.getSubgroup() - dev2.getSubgroup();
                if (delta == 0) {
                    String str1 = dev1.getModel();
                    String str2 = dev2.getModel();
                    delta = str1.equals(str2) ? 0 : str1.compareTo(str2);
                    if (delta == 0) {
                        str1 = dev1.getName();
                        str2 = dev2.getName();
                        delta = str1.equals(str2) ? 0 : str1.compareTo(str2);
                        if (delta == 0) {
                            str1 = dev1.getSn();
                            str2 = dev2.getSn();
                            delta = str1.equals(str2) ? 0 : str1.compareTo(str2);
                        }
                    }
                }
            }
        }
        return delta;
    }

    /**
     * Returns the first device whose sn equals the given one, or null when none does; group
     * devices never match because hasSn rejects them.
     */
    public static DeviceBean findBySn(List<DeviceBean> devices, String sn) {
        for (DeviceBean dev : devices) {
            if (dev.hasSn(sn)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Walks backwards so that removing index i does not shift the entries still to be visited. It
     * removes every group device at this location; single devices at the same location stay.
     */
    public static void removeByLocation(List<DeviceBean> devices, int devType, int room, int subgroup) {
        for (int i = devices.size() - 1; i >= 0; i--) {
            DeviceBean dev = devices.get(i);
            if (dev.isGroupDevice()) {
                if (dev.getDevType() == devType && dev.getRoom() == room && dev.getSubgroup() == subgroup) {
                    devices.remove(i);
                }
            }
        }
    }

    /**
     * Removes group devices by location and single devices by serial number.
     */
    public static void removeDevice(List<DeviceBean> devices, DeviceBean device) {
        if (device.isGroupDevice()) {
            removeByLocation(devices, device.getDevType(), device.getRoom(), device.getSubgroup());
        } else {
            removeBySn(devices, device.getSn());
        }
    }

    /**
     * Stops after the first removal, so at most one device goes. Because the walk starts at the
     * end, the last device in the list with that sn is the one removed.
     */
    public static void removeBySn(List<DeviceBean> devices, String sn) {
        for (int i = devices.size() - 1; i >= 0; i--) {
            DeviceBean dev = devices.get(i);
            if (!dev.isGroupDevice()) {
                if (dev.hasSn(sn)) {
                    devices.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * A null selection is ignored. Each selected device is removed on its own through
     * removeDevice, so an entry missing from devices removes nothing.
     */
    public static void removeDevices(List<DeviceBean> devices, List<DeviceBean> selectedDevices) {
        if (selectedDevices == null) {
            return;
        }

        for (DeviceBean d : selectedDevices) {
            removeDevice(devices, d);
        }
    }

    /**
     * Falls back to the sn itself when no single device has it or its name is empty; getName maps
     * null to an empty string, so a null name also falls back.
     */
    public static String getNameBySn(List<DeviceBean> devices, String sn) {
        String name;
        DeviceBean dev = findBySn(devices, sn);
        if (dev == null || TextUtils.isEmpty(dev.getName())) {
            name = sn;
        } else {
            name = dev.getName();
        }
        return name;
    }
}
