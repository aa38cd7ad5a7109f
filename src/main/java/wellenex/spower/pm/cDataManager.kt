package wellenex.spower.pm

import android.util.Log
import com.google.gson.GsonBuilder
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

class cDataManager  {

    fun String2XMLList(Source_String: String, Identifier: String) : NodeList? {

        try {
            var newDocFactory = DocumentBuilderFactory.newInstance()
            val newDocBuilder = newDocFactory.newDocumentBuilder()
            var newDoc: Document = newDocBuilder.parse(InputSource(StringReader(Source_String)))
            newDoc.documentElement.normalize()

            var identifiedNodes: NodeList = newDoc.getElementsByTagName(Identifier)

            return identifiedNodes

        } catch (Ex: Exception) {
            Log.d("[Exception]", "in String2XMLList()")
        }
        return null
    }

    fun String2JSONArray(Source_String: String, Identifier: String): ArrayList<JSONObject> ?  {
        // Function Description
        // to have String with identifier, Save to the Array of JSONObject. if there's only one Object --> return to one item ArrayList
        try {
            //1. 우선 JSONArray로 파싱해서 길이를 알아보자.
            GsonBuilder().create()
            val rawJSONObject = JSONObject(Source_String)
            val rawJSONArray:JSONArray = rawJSONObject.getJSONArray(Identifier)

            val arrayLength :Int = rawJSONArray.length()
            if (arrayLength < 1){
                return null
            }

            //2. Array 하나하나를 새 ArrayList에 넣어 준다.
            val newArrayList :ArrayList<JSONObject> = ArrayList()
            for (i in 0..arrayLength-1){
                newArrayList.add(JSONObject(rawJSONArray.get(i).toString()))
             }
            return newArrayList
        } catch (Ex: Exception) {
            Log.d("[Exception]", "in String2JSON()")
        }
        return null
    }

    fun FindtheNodeList(list: NodeList, Identifier: String): NodeList? {

        for (i in 0..1000) {
            // 일단 i 번째 Node를 가져온다.
            var newNode: Node? = list.item(i)
            if (newNode == null) {
                // 만일 i번째 Node가 없다면, 찾지 못한 것으로 보고 null을 return
                return null
            } else {
                // i 번째  Node가 있다면, nodeName을 알아낸다.
                var nodeName = newNode.nodeName
                if (nodeName == Identifier) {
                    var FoundNodeList: NodeList = newNode.childNodes
                    return FoundNodeList
                } else {
                    // 만일 i번째 node가 우리가 찾는 nodeName이 아니라면, 그 노드안에 nodeName과 function을 재귀 호출한다.
                    var NodeInLoop: NodeList? = newNode.childNodes
                    if (NodeInLoop == null) {
                        // 만일 더이상 Node가 없다면, while loop를 벗어난다.
                        break
                    }
                    else{
                        var RegList :NodeList? = FindtheNodeList(NodeInLoop, Identifier)
                        if (RegList != null) {
                            return RegList
                        }
                    }
                }
            }
        }

        // 만일 while loop를 벗어나왔다면, 최종적으로 찾지 못하고 vain으로 끝난 것임. 아무 변경없이 그대로 Null을 return
        return null
    }
    fun XMLList2JSON(list: NodeList): JSONObject {
        var RtnObject = JSONObject()

        var i = 0

        run loop@{
            while(true){
                var newNode: Node? = list.item(i)
                if (newNode == null) {
                    break
                }
                else{
                    // node가 존재한다면, Name과 Value를 가져온다.
                    var nodeName = newNode.getNodeName()   // <key2> 같은 파일도 nodeName = key2 같이 넘어오는 것임. 그래서 Name이 남들에게 전달이 된 모양임.
                    if (nodeName != "#text") {
                        var nodeValue = newNode.getNodeValue()  //  nodeValue는 <key2> nodeValue는 VALUE1 의 VALUE1
                        if ((nodeName == null) || (nodeValue == null)) {
                            // 엄격하게 할것은 nodeName은 <key2> 난리가 나고, value는 자식 노드의 nodeName 가리킴.

                            var ChildNode: Node? = newNode.getChildNodes().item(0)
                            if (ChildNode != null) {
                                if (ChildNode.getNodeName() == "#text") {
                                    if (ChildNode.getNodeValue() != null) {
                                        RtnObject.accumulate(newNode.getNodeName(), ChildNode.getNodeValue())
                                    }
                                }
                            }
                            // the item limit is only checked on this path
                            i++
                            if (i > 1000) {
                                break
                            }
                            continue
                        } else if ((nodeName != null) && (nodeValue != null)) {
                            RtnObject.accumulate(newNode.getNodeName(), newNode.getNodeValue())
                        }
                    }
                }
                i++
            }
        }
        return RtnObject
    }

}
