/*
 * Holds one advertisement read from a server JSON object. The JSON constructor takes the image
 * base from the top-level "linkImage" and every other field from the nested "dtData" object,
 * prefixing the image name with that base. The no-argument constructor sets empty strings and
 * zeros instead.
 */
package com.fenbetec.objects;

import org.json.JSONObject;

public class Advertisement {
    private String linkImage;
    private int advType;
    private String name;
    private String description;
    private String images;
    private String link;

    private int status;

    public Advertisement(){
        linkImage = "";
        advType = 0;
        name = "";
        description = "";
        images = "";
        link = "";
        status = 0;
    }

    /**
     * Missing keys become "" or 0 through the opt getters. If "dtData" is absent, data is null and
     * the first access throws; the catch prints the error, and the fields after linkImage keep
     * Java defaults (null strings, 0 ints) because this constructor does not call the empty one.
     */
    public Advertisement(JSONObject obj){
        try{
            setLinkImage(obj.optString("linkImage"));
            JSONObject data = obj.optJSONObject("dtData");
            setAdvType(data.optInt("Adv_Type_Id"));
            setName(data.optString("Name"));
            setDescription(data.optString("Desc"));
            // Example: linkImage "img/" and Images "a.png" give images "img/a.png".
            setImages(getLinkImage() + data.optString("Images"));
            setLink(data.optString("Link_Android"));
            setStatus(data.optInt("Status"));
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAdvType(int advType) {
        this.advType = advType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkImage() {
        return linkImage;
    }

    public void setLinkImage(String linkImage) {
        this.linkImage = linkImage;
    }

    public int getStatus() {
        return status;
    }
}
