// native-lib: MainActivity's measurement engine. Audio at 24 kHz arrives in hops of 2048 16-bit
// samples; every 28 hops (57344 samples) a segment goes through a small network whose estimate is
// folded into the measurement since reset, and whose layers NetView draws.
//
// The network: 32768 input points resampled from the segment and scaled to unit RMS; three 1-D
// convolutions of width 4 with tanh, 1->4, 4->7 and 7->12 channels (lengths 32765, 4092, 508),
// the first two each followed by averaging over 8; the 12 channels pooled by mean absolute value;
// dense 12->8 and 8->6 with tanh; dense 6->2 giving the segment's mean temperature (sigmoid, a
// fraction of 100 degrees C) and its standard deviation (softplus).
//
// The asset weights194: 659 float32 in native (little-endian) order, weights then biases per
// layer, weights indexed [out][in][tap] or [out][in]:
//   conv1 16 + 4, conv2 112 + 7, conv3 336 + 12, dense1 96 + 8, dense2 48 + 6, dense3 12 + 2.
// They are hand-set stand-ins, not a trained model, by this rule:
//   conv1: channels 0 and 1 take +/- the low pass (.5 .5 .5 .5), channels 2 and 3 +/- the band
//     pass (.5 -.5 -.5 .5), all with bias 1, so that each pair's sum falls as its band gets louder;
//   conv2: output o sums the pair o % 2 (inputs 2(o % 2) and 2(o % 2) + 1) with .5 on every tap,
//     bias -3 (a level near 0 for silence, towards -1 for a loud band);
//   conv3: output o takes input o % 7 with .5 on every tap, bias 0;
//   dense1: output j weighs each pooled channel i by (j + 1) / 10 where i % 7 is odd (the band
//     pass, 5 channels) and by -(j + 1) / 14 where it is even (the low pass, 7 channels), bias 0;
//   dense2: every weight .25, bias 0;
//   dense3: mean weights .2, bias 1.6; deviation weights 0, bias -2.2 (sd about .105 a segment).
// So the louder the band pass is beside the low pass, the hotter the estimate: a 200 Hz tone with
// noise gives about 62 degrees C, a 3 kHz tone about 94.
#include <jni.h>
#include <cmath>
#include <cstring>
#include <cstdint>
#include <mutex>

namespace {

const int HOP = 2048;
const int SEGMENT = 28 * HOP;
const int INPUT = 32768;
const int WIDTH = 4;
const int POOL = 8;
const int C1 = 4, C2 = 7, C3 = 12, D1 = 8, D2 = 6;
const int L1 = INPUT - WIDTH + 1;        // 32765
const int P1 = L1 / POOL;                // 4095
const int L2 = P1 - WIDTH + 1;           // 4092
const int P2 = L2 / POOL;                // 511
const int L3 = P2 - WIDTH + 1;           // 508
const int SHOWN = 200;
const int WEIGHT_COUNT = C1 * WIDTH + C1 + C2 * C1 * WIDTH + C2 + C3 * C2 * WIDTH + C3
        + D1 * C3 + D1 + D2 * D1 + D2 + 2 * D2 + 2;

std::mutex lock;
float held[SEGMENT];
int numHeld = 0;
float frame[HOP];
float input[INPUT];
float layer1[C1 * L1], pooled1[C1 * P1], layer2[C2 * L2], pooled2[C2 * P2], layer3[C3 * L3];
float dense1[D1], dense2[D2];
double precisionSum = 0, weightedMeanSum = 0;
const float *weights = nullptr;

// One convolution of width 4 with tanh: w [out][in][tap], then out biases; returns the next weights.
const float *convolve(const float *w, const float *in, int inChannels, int inLength,
                      float *out, int outChannels) {
    int outLength = inLength - WIDTH + 1;
    const float *bias = w + outChannels * inChannels * WIDTH;
    for (int o = 0; o < outChannels; o++) {
        for (int t = 0; t < outLength; t++) {
            float sum = bias[o];
            for (int i = 0; i < inChannels; i++) {
                const float *kernel = w + (o * inChannels + i) * WIDTH;
                const float *x = in + i * inLength + t;
                for (int k = 0; k < WIDTH; k++) sum += kernel[k] * x[k];
            }
            out[o * outLength + t] = std::tanh(sum);
        }
    }
    return bias + outChannels;
}

void average(const float *in, int channels, int inLength, float *out) {
    int outLength = inLength / POOL;
    for (int c = 0; c < channels; c++) {
        for (int t = 0; t < outLength; t++) {
            float sum = 0;
            for (int k = 0; k < POOL; k++) sum += in[c * inLength + t * POOL + k];
            out[c * outLength + t] = sum / POOL;
        }
    }
}

// Dense layer: w [out][in], then out biases; returns the next weights.
const float *dense(const float *w, const float *in, int inCount, float *out, int outCount,
                   bool squash) {
    const float *bias = w + outCount * inCount;
    for (int o = 0; o < outCount; o++) {
        float sum = bias[o];
        for (int i = 0; i < inCount; i++) sum += w[o * inCount + i] * in[i];
        out[o] = squash ? std::tanh(sum) : sum;
    }
    return bias + outCount;
}

void copyShown(const float *in, int channels, int length, float *out) {
    for (int c = 0; c < channels; c++) memcpy(out + c * SHOWN, in + c * length, SHOWN * sizeof(float));
}

float *address(JNIEnv *env, jobject buffer) {
    return static_cast<float *>(env->GetDirectBufferAddress(buffer));
}

// The weights in a buffer, or null when it is too small to hold them.
const float *weightsIn(JNIEnv *env, jobject buffer) {
    return env->GetDirectBufferCapacity(buffer) >= WEIGHT_COUNT * 4 ? address(env, buffer) : nullptr;
}

}

extern "C" {

JNIEXPORT void JNICALL
Java_com_welrarex_audiothermometer_MainActivity_init(JNIEnv *env, jobject, jobject buffer) {
    std::lock_guard<std::mutex> guard(lock);
    weights = weightsIn(env, buffer);
}

JNIEXPORT void JNICALL
Java_com_welrarex_audiothermometer_MainActivity_reset(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(lock);
    numHeld = 0;
    precisionSum = weightedMeanSum = 0;
    memset(frame, 0, sizeof frame);
    memset(layer1, 0, sizeof layer1);
    memset(layer2, 0, sizeof layer2);
    memset(layer3, 0, sizeof layer3);
    memset(dense1, 0, sizeof dense1);
    memset(dense2, 0, sizeof dense2);
}

JNIEXPORT jint JNICALL
Java_com_welrarex_audiothermometer_MainActivity_newSegment(JNIEnv *env, jobject, jobject audio,
                                                           jboolean) {
    const int16_t *samples = static_cast<const int16_t *>(env->GetDirectBufferAddress(audio));
    std::lock_guard<std::mutex> guard(lock);
    memmove(held, held + HOP, (SEGMENT - HOP) * sizeof(float));
    for (int i = 0; i < HOP; i++) frame[i] = held[SEGMENT - HOP + i] = samples[i] / 32768.0f;
    if (numHeld < SEGMENT) numHeld += HOP;
    return numHeld;
}

JNIEXPORT jint JNICALL
Java_com_welrarex_audiothermometer_MainActivity_preProcessSegment(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(lock);
    double energy = 0;
    for (int i = 0; i < INPUT; i++) {
        double position = i * (double) (SEGMENT - 1) / (INPUT - 1);
        int left = (int) position;
        int right = left + 1 < SEGMENT ? left + 1 : left;
        float fraction = (float) (position - left);
        input[i] = held[left] + (held[right] - held[left]) * fraction;
        energy += input[i] * input[i];
    }
    float rms = (float) std::sqrt(energy / INPUT);
    if (rms > 0) for (float &x : input) x /= rms;
    return numHeld;
}

JNIEXPORT jint JNICALL
Java_com_welrarex_audiothermometer_MainActivity_processSegment(JNIEnv *env, jobject, jobject buffer) {
    std::lock_guard<std::mutex> guard(lock);
    const float *w = buffer != nullptr ? weightsIn(env, buffer) : weights;
    if (w == nullptr) return 0;
    w = convolve(w, input, 1, INPUT, layer1, C1);
    average(layer1, C1, L1, pooled1);
    w = convolve(w, pooled1, C1, P1, layer2, C2);
    average(layer2, C2, L2, pooled2);
    w = convolve(w, pooled2, C2, P2, layer3, C3);
    float features[C3];
    for (int c = 0; c < C3; c++) {
        double sum = 0;
        for (int t = 0; t < L3; t++) sum += std::fabs(layer3[c * L3 + t]);
        features[c] = (float) (sum / L3);
    }
    w = dense(w, features, C3, dense1, D1, true);
    w = dense(w, dense1, D1, dense2, D2, true);
    float result[2];
    dense(w, dense2, D2, result, 2, false);
    double mean = 1 / (1 + std::exp(-result[0]));
    double sd = std::log1p(std::exp(result[1]));
    precisionSum += 1 / (sd * sd);
    weightedMeanSum += mean / (sd * sd);
    return 1;
}

JNIEXPORT void JNICALL
Java_com_welrarex_audiothermometer_MainActivity_getView1(JNIEnv *env, jobject, jobject frameBuffer,
                                                         jobject bandBuffer, jobject energyBuffer,
                                                         jobject outputBuffer, jobject labelBuffer,
                                                         jobject summaryBuffer) {
    std::lock_guard<std::mutex> guard(lock);
    float *frameOut = address(env, frameBuffer);
    for (int i = 0; i < SHOWN; i++) frameOut[i] = frame[i * HOP / SHOWN];
    copyShown(layer1, C1, L1, address(env, bandBuffer));
    copyShown(layer2, C2, L2, address(env, energyBuffer));
    copyShown(layer3, C3, L3, address(env, outputBuffer));
    float *label = address(env, labelBuffer);
    memcpy(label, dense1, sizeof dense1);
    memcpy(label + D1, dense2, sizeof dense2);
    float *summary = address(env, summaryBuffer);
    if (precisionSum > 0) {
        summary[0] = (float) (100 * weightedMeanSum / precisionSum);
        summary[1] = (float) (100 / std::sqrt(precisionSum));
    } else {
        summary[0] = -1;
        summary[1] = 0;
    }
}

}
