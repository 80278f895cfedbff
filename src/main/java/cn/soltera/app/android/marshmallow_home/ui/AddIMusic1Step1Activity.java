package cn.soltera.app.android.marshmallow_home.ui;

/**
 * First step of adding an IMusic1: as AddIEC1Step1Activity, the user confirms the device is blinking,
 * then the chosen gateway's pairing scan (AddIEC1Step2Activity) opens.
 */
public class AddIMusic1Step1Activity extends AddIEC1Step1Activity {
}
