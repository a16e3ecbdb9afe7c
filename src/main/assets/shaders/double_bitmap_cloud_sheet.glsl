precision mediump float;
varying vec2 vTexCoord0;
varying vec2 vTexCoord1;
varying vec4 vColor;

#ifdef VERTEX
uniform mat4 uMVMatrix;
uniform vec4 uLayer0;
uniform vec4 uLayer1;
attribute vec3 aPosition;
attribute vec2 aTexCoord0;
attribute vec2 aTexCoord1;
attribute vec4 aColor;

void main() {
    vTexCoord0 = aTexCoord0 * uLayer0.zw + uLayer0.xy;
    vTexCoord1 = aTexCoord1 * uLayer1.zw + uLayer1.xy;
    vColor = aColor;
    gl_Position = uMVMatrix * vec4(aPosition, 1.0);
}
#endif

#ifdef FRAGMENT
uniform sampler2D uTexture;
uniform vec4 uData;
uniform vec4 uBackground;

void main() {
    float cloud = max(texture2D(uTexture, vTexCoord0).a, texture2D(uTexture, vTexCoord1).a);
    vec4 color = uBackground + uData * cloud;
#ifdef COVER
    color *= vColor;
#endif
    gl_FragColor = color;
}
#endif
