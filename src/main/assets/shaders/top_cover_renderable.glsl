precision mediump float;
uniform mat4 uMVMatrix;
uniform vec4 uColor;
uniform vec4 uData;

#ifdef VERTEX
attribute vec2 aPosition;

void main() {
    float stageHeight = -2.0 / uMVMatrix[1][1];
    vec2 offset = vec2(uData.x, stageHeight - uData.y);
    gl_Position = uMVMatrix * vec4(aPosition + offset, 0.0, 1.0);
}
#endif

#ifdef FRAGMENT
void main() {
    float t = clamp((uData.y - gl_FragCoord.y) / uData.z, 0.0, 1.0);
    gl_FragColor = vec4(uColor.rgb, uColor.a * (1.0 - t));
}
#endif
