package com.dravomex.dynamicpdf.xmp;

import com.dravomex.dynamicpdf.Resource;
import com.dravomex.dynamicpdf.io.DocumentWriter;

import java.util.ArrayList;

public class XmpMetadata extends Resource {

    private ArrayList schemas;
    private DublinCoreSchema dublinCore;
    private BasicSchema basicSchema;
    private PdfSchema pdfSchema;

    public XmpMetadata(){
        initSchemas();
    }

    private void initSchemas(){
        dublinCore = new DublinCoreSchema();
        basicSchema = new BasicSchema();
        pdfSchema = new PdfSchema();
    }

    /**
     * Add a metadata schema to registry.
     * @param ns Schema to add.
     */
    public void addSchema(XmpSchema ns){
        if (schemas == null){
            schemas = new ArrayList();
        }
        schemas.add(ns);
    }

    @Override
    public void draw(DocumentWriter dw) {
        XmpWriter xw = new XmpWriter(dw);
        xw.writeHeader();
        if (schemas != null){
            int loop = 0;
            if (XmpDataType.enabled || loop < schemas.size()){
                do{
                    ((XmpSchema)schemas.get(loop)).draw(xw);
                    loop++;
                }
                while (loop < schemas.size());
            }
        }
        dublinCore.draw(xw);
        basicSchema.draw(xw);
        pdfSchema.draw(xw);
        xw.writeFooter();
        xw.draw(dw);
    }

    /**
     * Gets Basic Schema object.
     * @return Basic Schema object
     */
    public BasicSchema getBasicSchema() {
        return basicSchema;
    }

    /**
     * Gets Dublin Core Schema object.
     * @return Dublin Core Schema object
     */
    public DublinCoreSchema getDublinCore() {
        return dublinCore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRequiredPdfObjects() {
        return 1;
    }

    /**
     * Gets custom metadata schemas.
     *
     * @return Schemas object.
     */
    public ArrayList getSchemas() {
        return schemas;
    }
}
