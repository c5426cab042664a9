/*
 * Keeps one owner's bell plan on Seoul wall-clock time and decides which bells ring now and when
 * to wake next. update replaces the plan and renews a lease on the elapsed clock. due lists unrung
 * events for the current minute, claim marks one as rung in the shared fired set, and nextWake
 * searches a 24-hour wake window.
 */
package kr.fennero.app

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale

class SchoolBellPlan {
    data class Event(val period:Int, val time:String, val tone:String, val url:String) {
        /**
         * Time must be 00:00 to 23:59, and the url must also pass MusicBellPriority.allowedUrl.
         */
        fun valid() = period in 1..10 && Regex("(?:[01]\\d|2[0-3]):[0-5]\\d").matches(time) && tone in setOf("start","end") && url.isNotEmpty() && MusicBellPriority.allowedUrl(url)
    }
    var owner=""; private set; var enabled=false; private set; var volume=.8; private set
    private var leaseUntil=0L; private var wakeUntil=0L; private var activatedMinute=0L; private var events=emptyList<Event>(); val fired=LinkedHashSet<String>()
    /**
     * All checks throw before any field changes, so a rejected update leaves the old plan intact.
     */
    fun update(scope:String,on:Boolean,items:List<Event>,level:Double,now:Long,elapsed:Long,leaseMillis:Long){require(scope.isNotBlank()&&scope.length<=256&&items.size<=20&&items.all{it.valid()});require(level.isFinite()&&level in .1..1.0);require(leaseMillis in 1..180000)
        // Resets only on a new owner or a disabled plan, rounding down to the minute; 125000 gives
        // 120000, and due ignores earlier minutes.
        if(scope!=owner||!enabled)activatedMinute=now/60000*60000
        owner=scope;enabled=on;events=items.distinct();volume=level;leaseUntil=elapsed+leaseMillis;wakeUntil=elapsed+24*60*60*1000}
    fun active(elapsed:Long)=enabled&&owner.isNotEmpty()&&elapsed<leaseUntil
    private val zone=ZoneId.of("Asia/Seoul")
    /**
     * Including the Seoul date lets the same event ring once per day.
     */
    fun key(event:Event,now:Long)="$owner|${Instant.ofEpochMilli(now).atZone(zone).toLocalDate()}|${event.time}|${event.tone}|${event.period}"
    // "end" bells are returned before "start" bells for the same minute
    fun due(now:Long,elapsed:Long):List<Event>{if(!active(elapsed)||now/60000*60000<activatedMinute)return emptyList();val t=Instant.ofEpochMilli(now).atZone(zone).toLocalTime();return events.filter{it.time==String.format(Locale.ROOT,"%02d:%02d",t.hour,t.minute)&&key(it,now)!in fired}.sortedBy{if(it.tone=="end")0 else 1}}
    /**
     * LinkedHashSet keeps insertion order, so the oldest keys are evicted past 100.
     */
    fun claim(event:Event,now:Long){fired+=key(event,now);while(fired.size>100)fired.remove(fired.first())}
    /**
     * A time already passed or already claimed moves one day ahead; the earliest result is dropped
     * if it lies beyond the wake window.
     */
    fun nextWake(now:Long,elapsed:Long):Long?{if(!enabled||wakeUntil-elapsed<=0)return null;val d=Instant.ofEpochMilli(now).atZone(zone).toLocalDate();return events.map{var w=d.atTime(LocalTime.parse(it.time)).atZone(zone).toInstant().toEpochMilli();if(w<=now||key(it,w) in fired)w+=86400000;w}.minOrNull()?.takeIf{it-now<wakeUntil-elapsed}}
    /**
     * Keeps fired keys and volume, so claimed bells stay claimed after a later update.
     */
    fun clear(){owner="";enabled=false;events=emptyList();leaseUntil=0;wakeUntil=0}
}
