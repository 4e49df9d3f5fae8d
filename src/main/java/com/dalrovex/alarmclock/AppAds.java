/*
 * Plain holder for one ad entry: ten string fields for image URL, title, description, two links,
 * link hint, and the text sizes and link margin, each read and written through a getter and setter
 * with no checks or conversion, so sizes and margin stay strings.
 */
package com.dalrovex.alarmclock;

public class AppAds {
	/**
	 * Fields are package-private, so code in this package can reach them without the accessors;
	 * getLinkmarginTop and setLinkmarginTop map to linkmargintop.
	 */
	String imgurl, desc, title, link, linkhint, linksize, linkmargintop, titlesize, descsize, secondlink;
	public String getImgurl() {
		return imgurl;
	}
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitlesize() {
		return titlesize;
	}
	public void setTitlesize(String titlesize) {
		this.titlesize = titlesize;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getDescsize() {
		return descsize;
	}
	public void setDescsize(String descsize) {
		this.descsize = descsize;
	}
	public String getLink() {
		return link;
	}
	public String getSecondlink() {
		return secondlink;
	}
	public void setSecondlink(String secondlink) {
		this.secondlink = secondlink;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getLinkhint() {
		return linkhint;
	}
	public void setLinkhint(String linkhint) {
		this.linkhint = linkhint;
	}
	public String getLinksize() {
		return linksize;
	}
	public void setLinksize(String linksize) {
		this.linksize = linksize;
	}
	public String getLinkmarginTop() {
		return linkmargintop;
	}
	public void setLinkmarginTop(String linkmargintop) {
		this.linkmargintop = linkmargintop;
	}
}
