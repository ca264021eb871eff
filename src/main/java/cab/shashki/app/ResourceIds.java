/*
 * Names a fixed set of 229 integer resource ids as public constants, numbered in declaration order
 * from resourceId001 to resourceId229.
 */
package cab.shashki.app;

public final class ResourceIds {
  /**
   * Each field is a compile-time constant, so callers get its value inlined and must be recompiled
   * for a changed value to take effect.
   */
  public static final int resourceId001 = 2131361932;

  public static final int resourceId002 = 2131362127;

  public static final int resourceId003 = 2131362310;

  public static final int resourceId004 = 2131362448;

  public static final int resourceId005 = 2131361938;

  public static final int resourceId006 = 2131362128;

  public static final int resourceId007 = 2131362317;

  public static final int resourceId008 = 2131362451;

  public static final int resourceId009 = 2131361939;

  public static final int resourceId010 = 2131362129;

  public static final int resourceId011 = 2131362318;

  public static final int resourceId012 = 2131362452;

  public static final int resourceId013 = 2131361940;

  public static final int resourceId014 = 2131362130;

  public static final int resourceId015 = 2131362319;

  public static final int resourceId016 = 2131362470;

  public static final int resourceId017 = 2131361941;

  public static final int resourceId018 = 2131362132;

  public static final int resourceId019 = 2131362320;

  public static final int resourceId020 = 2131362486;

  public static final int resourceId021 = 2131361945;

  public static final int resourceId022 = 2131362134;

  public static final int resourceId023 = 2131362323;

  public static final int resourceId024 = 2131362487;

  public static final int resourceId025 = 2131361959;

  public static final int resourceId026 = 2131362136;

  public static final int resourceId027 = 2131362324;

  public static final int resourceId028 = 2131362494;

  public static final int resourceId029 = 2131361971;

  public static final int resourceId030 = 2131362138;

  public static final int resourceId031 = 2131362325;

  public static final int resourceId032 = 2131362496;

  public static final int resourceId033 = 2131361983;

  public static final int resourceId034 = 2131362139;

  public static final int resourceId035 = 2131362327;

  public static final int resourceId036 = 2131362499;

  public static final int resourceId037 = 2131361984;

  public static final int resourceId038 = 2131362141;

  public static final int resourceId039 = 2131362328;

  public static final int resourceId040 = 2131362509;

  public static final int resourceId041 = 2131361985;

  public static final int resourceId042 = 2131362142;

  public static final int resourceId043 = 2131362329;

  public static final int resourceId044 = 2131362513;

  public static final int resourceId045 = 2131361986;

  public static final int resourceId046 = 2131362160;

  public static final int resourceId047 = 2131362330;

  public static final int resourceId048 = 2131362514;

  public static final int resourceId049 = 2131361989;

  public static final int resourceId050 = 2131362161;

  public static final int resourceId051 = 2131362334;

  public static final int resourceId052 = 2131362515;

  public static final int resourceId053 = 2131361995;

  public static final int resourceId054 = 2131362162;

  public static final int resourceId055 = 2131362336;

  public static final int resourceId056 = 2131362516;

  public static final int resourceId057 = 2131362001;

  public static final int resourceId058 = 2131362165;

  public static final int resourceId059 = 2131362337;

  public static final int resourceId060 = 2131362521;

  public static final int resourceId061 = 2131362025;

  public static final int resourceId062 = 2131362169;

  public static final int resourceId063 = 2131362343;

  public static final int resourceId064 = 2131362522;

  public static final int resourceId065 = 2131362026;

  public static final int resourceId066 = 2131362170;

  public static final int resourceId067 = 2131362347;

  public static final int resourceId068 = 2131362523;

  public static final int resourceId069 = 2131362027;

  public static final int resourceId070 = 2131362171;

  public static final int resourceId071 = 2131362348;

  public static final int resourceId072 = 2131362524;

  public static final int resourceId073 = 2131362028;

  public static final int resourceId074 = 2131362172;

  public static final int resourceId075 = 2131362352;

  public static final int resourceId076 = 2131362528;

  public static final int resourceId077 = 2131362029;

  public static final int resourceId078 = 2131362173;

  public static final int resourceId079 = 2131362371;

  public static final int resourceId080 = 2131362529;

  public static final int resourceId081 = 2131362030;

  public static final int resourceId082 = 2131362174;

  public static final int resourceId083 = 2131362372;

  public static final int resourceId084 = 2131362530;

  public static final int resourceId085 = 2131362032;

  public static final int resourceId086 = 2131362178;

  public static final int resourceId087 = 2131362378;

  public static final int resourceId088 = 2131362540;

  public static final int resourceId089 = 2131362037;

  public static final int resourceId090 = 2131362182;

  public static final int resourceId091 = 2131362379;

  public static final int resourceId092 = 2131362541;

  public static final int resourceId093 = 2131362038;

  public static final int resourceId094 = 2131362187;

  public static final int resourceId095 = 2131362380;

  public static final int resourceId096 = 2131362542;

  public static final int resourceId097 = 2131362039;

  public static final int resourceId098 = 2131362188;

  public static final int resourceId099 = 2131362383;

  public static final int resourceId100 = 2131362543;

  public static final int resourceId101 = 2131362042;

  public static final int resourceId102 = 2131362191;

  public static final int resourceId103 = 2131362389;

  public static final int resourceId104 = 2131362546;

  public static final int resourceId105 = 2131361806;

  public static final int resourceId106 = 2131362043;

  public static final int resourceId107 = 2131362192;

  public static final int resourceId108 = 2131362397;

  public static final int resourceId109 = 2131362547;

  public static final int resourceId110 = 2131361878;

  public static final int resourceId111 = 2131362044;

  public static final int resourceId112 = 2131362194;

  public static final int resourceId113 = 2131362399;

  public static final int resourceId114 = 2131362548;

  public static final int resourceId115 = 2131361881;

  public static final int resourceId116 = 2131362049;

  public static final int resourceId117 = 2131362197;

  public static final int resourceId118 = 2131362402;

  public static final int resourceId119 = 2131362549;

  public static final int resourceId120 = 2131361882;

  public static final int resourceId121 = 2131362053;

  public static final int resourceId122 = 2131362221;

  public static final int resourceId123 = 2131362413;

  public static final int resourceId124 = 2131362550;

  public static final int resourceId125 = 2131361883;

  public static final int resourceId126 = 2131362056;

  public static final int resourceId127 = 2131362230;

  public static final int resourceId128 = 2131362420;

  public static final int resourceId129 = 2131362556;

  public static final int resourceId130 = 2131361884;

  public static final int resourceId131 = 2131362070;

  public static final int resourceId132 = 2131362256;

  public static final int resourceId133 = 2131362427;

  public static final int resourceId134 = 2131362566;

  public static final int resourceId135 = 2131361885;

  public static final int resourceId136 = 2131362077;

  public static final int resourceId137 = 2131362265;

  public static final int resourceId138 = 2131362428;

  public static final int resourceId139 = 2131362567;

  public static final int resourceId140 = 2131361886;

  public static final int resourceId141 = 2131362081;

  public static final int resourceId142 = 2131362268;

  public static final int resourceId143 = 2131362429;

  public static final int resourceId144 = 2131362568;

  public static final int resourceId145 = 2131361893;

  public static final int resourceId146 = 2131362084;

  public static final int resourceId147 = 2131362275;

  public static final int resourceId148 = 2131362430;

  public static final int resourceId149 = 2131362569;

  public static final int resourceId150 = 2131361902;

  public static final int resourceId151 = 2131362092;

  public static final int resourceId152 = 2131362279;

  public static final int resourceId153 = 2131362431;

  public static final int resourceId154 = 2131362571;

  public static final int resourceId155 = 2131361906;

  public static final int resourceId156 = 2131362098;

  public static final int resourceId157 = 2131362283;

  public static final int resourceId158 = 2131362432;

  public static final int resourceId159 = 2131362572;

  public static final int resourceId160 = 2131361911;

  public static final int resourceId161 = 2131362099;

  public static final int resourceId162 = 2131362284;

  public static final int resourceId163 = 2131362433;

  public static final int resourceId164 = 2131362573;

  public static final int resourceId165 = 2131361912;

  public static final int resourceId166 = 2131362100;

  public static final int resourceId167 = 2131362285;

  public static final int resourceId168 = 2131362434;

  public static final int resourceId169 = 2131362574;

  public static final int resourceId170 = 2131361915;

  public static final int resourceId171 = 2131362101;

  public static final int resourceId172 = 2131362286;

  public static final int resourceId173 = 2131362435;

  public static final int resourceId174 = 2131362575;

  public static final int resourceId175 = 2131361916;

  public static final int resourceId176 = 2131362102;

  public static final int resourceId177 = 2131362287;

  public static final int resourceId178 = 2131362436;

  public static final int resourceId179 = 2131362576;

  public static final int resourceId180 = 2131361917;

  public static final int resourceId181 = 2131362103;

  public static final int resourceId182 = 2131362288;

  public static final int resourceId183 = 2131362437;

  public static final int resourceId184 = 2131362577;

  public static final int resourceId185 = 2131361920;

  public static final int resourceId186 = 2131362104;

  public static final int resourceId187 = 2131362298;

  public static final int resourceId188 = 2131362438;

  public static final int resourceId189 = 2131362578;

  public static final int resourceId190 = 2131361922;

  public static final int resourceId191 = 2131362105;

  public static final int resourceId192 = 2131362299;

  public static final int resourceId193 = 2131362439;

  public static final int resourceId194 = 2131362579;

  public static final int resourceId195 = 2131361923;

  public static final int resourceId196 = 2131362106;

  public static final int resourceId197 = 2131362300;

  public static final int resourceId198 = 2131362440;

  public static final int resourceId199 = 2131362583;

  public static final int resourceId200 = 2131361924;

  public static final int resourceId201 = 2131362113;

  public static final int resourceId202 = 2131362301;

  public static final int resourceId203 = 2131362441;

  public static final int resourceId204 = 2131362589;

  public static final int resourceId205 = 2131361925;

  public static final int resourceId206 = 2131362119;

  public static final int resourceId207 = 2131362302;

  public static final int resourceId208 = 2131362442;

  public static final int resourceId209 = 2131362592;

  public static final int resourceId210 = 2131361926;

  public static final int resourceId211 = 2131362122;

  public static final int resourceId212 = 2131362303;

  public static final int resourceId213 = 2131362443;

  public static final int resourceId214 = 2131361927;

  public static final int resourceId215 = 2131362123;

  public static final int resourceId216 = 2131362304;

  public static final int resourceId217 = 2131362444;

  public static final int resourceId218 = 2131361928;

  public static final int resourceId219 = 2131362124;

  public static final int resourceId220 = 2131362305;

  public static final int resourceId221 = 2131362445;

  public static final int resourceId222 = 2131361929;

  public static final int resourceId223 = 2131362125;

  public static final int resourceId224 = 2131362308;

  public static final int resourceId225 = 2131362446;

  public static final int resourceId226 = 2131361930;

  public static final int resourceId227 = 2131362126;

  public static final int resourceId228 = 2131362309;

  public static final int resourceId229 = 2131362447;
}
