/*
 * libhsv: the native part of yo.lib.skyeraser.colorkill.ColorKiller. Pixels are read and written
 * through android.graphics.Bitmap's own methods. Units as in hsvrange.HsvRangeCalculator: hue in
 * degrees, saturation 0 to 1, value in percent.
 */
#include <jni.h>

/* bounds of each channel around the touched colour: 0 hue, 1 saturation, 2 value */
static float minBound[3] = {-70.0f, -0.15f, -70.0f};
static float maxBound[3] = {70.0f, 0.15f, 70.0f};

static void toHsv(jint argb, float *hsv) {
    float r = ((argb >> 16) & 0xff) / 255.0f;
    float g = ((argb >> 8) & 0xff) / 255.0f;
    float b = (argb & 0xff) / 255.0f;
    float max = r > g ? (r > b ? r : b) : (g > b ? g : b);
    float min = r < g ? (r < b ? r : b) : (g < b ? g : b);
    float delta = max - min;
    float hue = 0.0f;
    if (delta > 0.0f) {
        if (max == r) hue = 60.0f * ((g - b) / delta);
        else if (max == g) hue = 60.0f * ((b - r) / delta + 2.0f);
        else hue = 60.0f * ((r - g) / delta + 4.0f);
        if (hue < 0.0f) hue += 360.0f;
    }
    hsv[0] = hue;
    hsv[1] = max > 0.0f ? delta / max : 0.0f;
    hsv[2] = max * 100.0f;
}

static int isNear(const float *touched, const float *hsv) {
    float hue = hsv[0] - touched[0];
    if (hue > 180.0f) hue -= 360.0f;
    if (hue < -180.0f) hue += 360.0f;
    float delta[3] = {hue, hsv[1] - touched[1], hsv[2] - touched[2]};
    for (int i = 0; i < 3; i++) {
        if (delta[i] < minBound[i] || delta[i] > maxBound[i]) return 0;
    }
    return 1;
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_colorkill_ColorKiller_updateThresholdValues(
        JNIEnv *env, jobject thiz, jfloat hueThreshold, jfloat saturationThreshold, jfloat valueThreshold) {
    float thresholds[3] = {hueThreshold, saturationThreshold, valueThreshold};
    for (int i = 0; i < 3; i++) {
        minBound[i] = -thresholds[i];
        maxBound[i] = thresholds[i];
    }
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_colorkill_ColorKiller_updateHSVThresholds(
        JNIEnv *env, jobject thiz, jfloat hueMin, jfloat hueMax, jfloat saturationMin, jfloat saturationMax,
        jfloat valueMin, jfloat valueMax) {
    minBound[0] = hueMin;
    maxBound[0] = hueMax;
    minBound[1] = saturationMin;
    maxBound[1] = saturationMax;
    minBound[2] = valueMin;
    maxBound[2] = valueMax;
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_colorkill_ColorKiller_processHsv(
        JNIEnv *env, jobject thiz, jobject source, jobject result, jobject overlay, jint y, jint x, jint mode) {
    jclass bitmapClass = (*env)->GetObjectClass(env, source);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    jint width = (*env)->CallIntMethod(env, source, getWidth);
    jint height = (*env)->CallIntMethod(env, source, getHeight);
    jsize count = width * height;
    jintArray sourceArray = (*env)->NewIntArray(env, count);
    jintArray resultArray = (*env)->NewIntArray(env, count);
    if (sourceArray == NULL || resultArray == NULL) return;
    (*env)->CallVoidMethod(env, source, getPixels, sourceArray, 0, width, 0, 0, width, height);
    (*env)->CallVoidMethod(env, result, getPixels, resultArray, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) return;

    jint *sourcePixels = (*env)->GetIntArrayElements(env, sourceArray, NULL);
    jint *resultPixels = (*env)->GetIntArrayElements(env, resultArray, NULL);
    float touched[3];
    float hsv[3];
    toHsv(sourcePixels[y * width + x], touched);
    for (jsize i = 0; i < count; i++) {
        toHsv(sourcePixels[i], hsv);
        if (isNear(touched, hsv)) resultPixels[i] = 0;
    }
    (*env)->ReleaseIntArrayElements(env, sourceArray, sourcePixels, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, resultArray, resultPixels, 0);
    (*env)->CallVoidMethod(env, result, setPixels, resultArray, 0, width, 0, 0, width, height);
}
