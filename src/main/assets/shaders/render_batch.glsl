precision mediump float;
varying vec2 vTexCoord;
varying vec4 vLight;
varying vec4 vCover;

#ifdef VERTEX
uniform mat4 uMVMatrix;
attribute vec2 aPosition;
attribute vec2 aTexCoord;
attribute vec4 aLight;
attribute vec4 aCover;

void main() {
    vTexCoord = aTexCoord;
    vLight = aLight;
    vCover = aCover;
    gl_Position = uMVMatrix * vec4(aPosition, 0.0, 1.0);
}
#endif

#ifdef FRAGMENT
uniform sampler2D uTexture;

void main() {
    vec4 color = texture2D(uTexture, vTexCoord) * vLight + vCover;
#ifdef WITH_DISCARD
    if (color.a < 0.5) discard;
#endif
    gl_FragColor = color;
}
#endif
