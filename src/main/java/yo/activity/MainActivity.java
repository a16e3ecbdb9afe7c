package yo.activity;
public class MainActivity extends android.app.Activity {}
