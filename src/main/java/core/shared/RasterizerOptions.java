package core.shared;

// options for PDFRasterizer, passed to the client; null means not set
public class RasterizerOptions {
    public Boolean antiAliasing = null;
    public Boolean pageTransparent = null;
    public Boolean pathHinting = null;
    public Boolean thinLinePixelGridFit = null;
    public Boolean thinLineStrokeAdjust = null;
    public Boolean imageSmoothing = null;
    public Boolean hqImageResampling = null;
    public Boolean highlightFields = null;
    public Double expGamma = null;
    public Integer overprintMode = null;
    public Integer colorPostProcessMode = null;
}
