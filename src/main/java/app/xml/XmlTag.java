package app.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XML Tag 기본 구조
 *
 *
 */

public class XmlTag {

	/// tag 이름
	private String name = null;
	/// 속성 집합
	private Map<String, String> attributes = null;
	/// Tag value 값
	private String value = null;
	/// child tags
	private List<XmlTag> children = null;

	/**
	 * Starts with empty attribute and child collections, so the null checks below always pass for
	 * tags built here.
	 */
	public XmlTag(String name){
		this.name = name;

		this.attributes = new HashMap<String, String>();
		this.children = new ArrayList<XmlTag>();
	}

	/**
	 * 속성 추가
	 * @param name
	 * @param value
	 */
	public void addAttribute(String name, String value){
		if(this.attributes != null){
			// Pairs with a null name or value are dropped; a repeated name overwrites the earlier
			// value.
			if(name != null && value != null){
				this.attributes.put(name, value);
			}
		}
	}

	/**
	 * 자식 tag 추가
	 * @param child
	 */
	public void addChild(XmlTag child){
		if(this.children != null){
			this.children.add(child);
		}
	}

	/**
	 * child tag 중에서 지정된 tag 검색
	 * @param tagName
	 * @return
	 */
	public XmlTag findChild(String tagName){

		if(tagName == null)
			return null;

		// Searches direct children only and returns the first case-insensitive name match.
		if(this.children != null && this.children.size() > 0){
			for(XmlTag child : this.children){
				if(child.hasName(tagName)) {
					return child;
				}
			}
		}

		return null;

	}

	/**
	 * Tag Value 값 반환
	 * @return
	 */
	public String getValue(){
		return this.value;
	}

	/**
	 * 주어진 tagName과 현재 name 속성과 대소문자 구분없이 비교한다.
	 * @param tagName
	 * @return
	 */
	public boolean hasName(String tagName){
		if(tagName != null && this.name != null){
			return this.name.equalsIgnoreCase(tagName);
		}
		return false;
	}

	/**
	 * tag 값을 등록한다.
	 * @param value
	 */
	public void setValue(String value){
		// readTag calls this for every text event, so the last text run wins, e.g. "a<b/>c" leaves
		// "c".
		this.value = value;
	}

	@Override
	public String toString(){
		// Recurses through the children via their own toString.
		StringBuffer sb = new StringBuffer();
		sb.append("\nTag name : ").append(this.name)
		.append("\nAttributes : ").append(this.attributes.toString())
		.append("\nValue : ").append(this.value)
		.append("\nChild tags : \n").append(this.children.toString())
		.append("\nend tag :").append(this.name).append("\n")
		;

		return sb.toString();
	}
}
