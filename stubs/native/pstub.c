/*
 * Host stand-in for the CAD host's natives (libpstub).
 *
 * The CAD host loads the JVM in-process and supplies the `native` methods of de.rennevio.util.PConfig, PFile,
 * PLogger and PFacetEvaluator. This file is their plain JNI stand-in, loaded by
 * the launcher with System.loadLibrary("pstub") and built by build.sh. Only the natives the Java code calls are here:
 * getConfigNumberedValues, pushOrdCache, pushOrdDims, pushVirtualOrds and evaluateOrds have no caller and stay unlinked.
 *
 * - Paths: a leading $NAME or ${NAME} is replaced from the environment; an unset CADENAS_SETUP becomes
 *   $CADENAS_DATA/setup; a path with an unset variable stays as it is.
 * - PConfig: INI files ([BLOCK] headers, KEY=VALUE split at the first '=', both trimmed, ';'/'#' comment lines,
 *   lines before the first header ignored), cached under the name Java passes (unexpanded) and reference-counted by
 *   openConfig/closeConfig; a missing file is an empty config. Blocks and keys match case-sensitively, so what
 *   ErpConfiguration writes from its Java maps reads back unchanged.
 * - PFacetEvaluator: per field name (exact spelling), the entries (facet-cache id, lo, hi) sorted by id; a number v
 *   is (v, v), a range doc has one entry per pair. Pushes of other id ranges are merged.
 * - Thread safety: one mutex guards the config cache and the facet cache.
 * - Java strings cross as JNI modified UTF-8 (identical to UTF-8 except for NUL and characters beyond U+FFFF).
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <limits.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------------------------------------------------------------- helpers */

static void *xrealloc(void *p, size_t n) {
    p = realloc(p, n ? n : 1);
    if (!p) { fputs("ERROR [pstub] out of memory\n", stderr); abort(); }
    return p;
}

static char *xstrdup(const char *s) { return strcpy(xrealloc(NULL, strlen(s) + 1), s); }

/* malloc'd C copy of a Java string; null becomes "" */
static char *cstr(JNIEnv *env, jstring s) {
    const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = xstrdup(u ? u : "");
    if (u) (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

static jobjectArray jstrings(JNIEnv *env, const char **items, int n) {
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; a && i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, items[i]);
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return a;
}

/* count n limited to [0, length of a]: the Java arrays are backing arrays longer than the count */
static jint clampn(JNIEnv *env, jint n, jarray a) {
    jsize len = a ? (*env)->GetArrayLength(env, a) : 0;
    return n < 0 ? 0 : n > len ? len : n;
}

static jint *ints(JNIEnv *env, jintArray a, jint n) {
    jint *p = xrealloc(NULL, n * sizeof *p);
    (*env)->GetIntArrayRegion(env, a, 0, n, p);
    return p;
}

static jdouble *doubles(JNIEnv *env, jdoubleArray a, jint n) {
    jdouble *p = xrealloc(NULL, n * sizeof *p);
    (*env)->GetDoubleArrayRegion(env, a, 0, n, p);
    return p;
}

/* malloc'd path with a leading $NAME or ${NAME} replaced from the environment */
static char *expand(const char *path) {
    if (path[0] != '$') return xstrdup(path);
    int brace = path[1] == '{';
    const char *name = path + 1 + brace, *end = name;
    while (isalnum((unsigned char)*end) || *end == '_') end++;
    if (brace && *end != '}') return xstrdup(path);
    char var[128];
    size_t len = (size_t)(end - name);
    if (len == 0 || len >= sizeof var) return xstrdup(path);
    memcpy(var, name, len);
    var[len] = 0;
    const char *value = getenv(var), *suffix = "";
    if ((!value || !*value) && !strcmp(var, "CADENAS_SETUP")) { value = getenv("CADENAS_DATA"); suffix = "/setup"; }
    if (!value || !*value) return xstrdup(path);
    const char *rest = end + brace;
    char *r = xrealloc(NULL, strlen(value) + strlen(suffix) + strlen(rest) + 1);
    sprintf(r, "%s%s%s", value, suffix, rest);
    return r;
}

static char *expand_j(JNIEnv *env, jstring path) {
    char *raw = cstr(env, path), *r = expand(raw);
    free(raw);
    return r;
}

static char *trim(char *s) {
    while (isspace((unsigned char)*s)) s++;
    char *e = s + strlen(s);
    while (e > s && isspace((unsigned char)e[-1])) *--e = 0;
    return s;
}

/* int value of s, or def if s is absent or not an integer */
static int parse_int(const char *s, int def) {
    if (!s || !*s) return def;
    char *end;
    errno = 0;
    long v = strtol(s, &end, 10);
    return (*end || errno || v < INT_MIN || v > INT_MAX) ? def : (int)v;
}

/* ---------------------------------------------------------------- config files */

typedef struct { char *key, *value; } Entry;
typedef struct { char *name; Entry *entries; int n; } Block;
typedef struct Config { char *name; int refs; Block *blocks; int n; struct Config *next; } Config;

static Config *configs;   /* open configs, by the name Java passes */

static Config **config_slot(const char *name) {
    Config **c = &configs;
    while (*c && strcmp((*c)->name, name)) c = &(*c)->next;
    return c;
}

static Block *block_get(Config *c, const char *name, int create) {
    for (int i = 0; i < c->n; i++)
        if (!strcmp(c->blocks[i].name, name)) return &c->blocks[i];
    if (!create) return NULL;
    c->blocks = xrealloc(c->blocks, (c->n + 1) * sizeof *c->blocks);
    c->blocks[c->n] = (Block){ xstrdup(name), NULL, 0 };
    return &c->blocks[c->n++];
}

static const char *config_get(Config *c, const char *block, const char *key) {
    Block *b = c ? block_get(c, block, 0) : NULL;
    for (int i = 0; b && i < b->n; i++)
        if (!strcmp(b->entries[i].key, key)) return b->entries[i].value;
    return NULL;
}

static void block_set(Block *b, const char *key, const char *value) {
    for (int i = 0; i < b->n; i++)
        if (!strcmp(b->entries[i].key, key)) {
            free(b->entries[i].value);
            b->entries[i].value = xstrdup(value);
            return;
        }
    b->entries = xrealloc(b->entries, (b->n + 1) * sizeof *b->entries);
    b->entries[b->n++] = (Entry){ xstrdup(key), xstrdup(value) };
}

static void config_clear(Config *c) {
    for (int i = 0; i < c->n; i++) {
        for (int k = 0; k < c->blocks[i].n; k++) {
            free(c->blocks[i].entries[k].key);
            free(c->blocks[i].entries[k].value);
        }
        free(c->blocks[i].entries);
        free(c->blocks[i].name);
    }
    free(c->blocks);
    c->blocks = NULL;
    c->n = 0;
}

static void config_read(Config *c, const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) return;   /* missing file: empty config */
    char *line = NULL;
    size_t cap = 0;
    Block *b = NULL;
    for (int first = 1; getline(&line, &cap, f) != -1; first = 0) {
        char *s = line;
        if (first && !strncmp(s, "\xEF\xBB\xBF", 3)) s += 3;   /* UTF-8 byte order mark */
        s = trim(s);
        char *e;
        if (*s == '[' && (e = strchr(s, ']'))) {
            *e = 0;
            b = block_get(c, trim(s + 1), 1);
        } else if (b && *s != ';' && *s != '#' && (e = strchr(s, '='))) {
            *e = 0;
            if (*trim(s)) block_set(b, trim(s), trim(e + 1));
        }
    }
    free(line);
    fclose(f);
}

static void config_write(Config *c, const char *path) {
    FILE *f = fopen(path, "w");
    if (!f) { fprintf(stderr, "ERROR [pstub.writeConfig] cannot write %s\n", path); return; }
    for (int i = 0; i < c->n; i++) {
        fprintf(f, "%s[%s]\n", i ? "\n" : "", c->blocks[i].name);
        for (int k = 0; k < c->blocks[i].n; k++)
            fprintf(f, "%s=%s\n", c->blocks[i].entries[k].key, c->blocks[i].entries[k].value);
    }
    if (fclose(f)) fprintf(stderr, "ERROR [pstub.writeConfig] cannot write %s\n", path);
}

JNIEXPORT void JNICALL Java_de_rennevio_util_PConfig_openConfig(JNIEnv *env, jclass cls, jstring file) {
    char *name = cstr(env, file);
    pthread_mutex_lock(&lock);
    Config **slot = config_slot(name);
    if (*slot) {
        (*slot)->refs++;
    } else {
        Config *c = xrealloc(NULL, sizeof *c);
        *c = (Config){ xstrdup(name), 1, NULL, 0, NULL };
        char *path = expand(name);
        config_read(c, path);
        free(path);
        *slot = c;
    }
    pthread_mutex_unlock(&lock);
    free(name);
}

JNIEXPORT void JNICALL Java_de_rennevio_util_PConfig_closeConfig(JNIEnv *env, jclass cls, jstring file) {
    char *name = cstr(env, file);
    pthread_mutex_lock(&lock);
    Config **slot = config_slot(name), *c = *slot;
    if (c && --c->refs <= 0) {
        *slot = c->next;
        config_clear(c);
        free(c->name);
        free(c);
    }
    pthread_mutex_unlock(&lock);
    free(name);
}

/* malloc'd copy of the value of key in block of an open config, or NULL */
static char *lookup(JNIEnv *env, jstring file, jstring key, jstring block) {
    char *f = cstr(env, file), *k = cstr(env, key), *b = cstr(env, block);
    pthread_mutex_lock(&lock);
    const char *v = config_get(*config_slot(f), b, k);
    char *r = v ? xstrdup(v) : NULL;
    pthread_mutex_unlock(&lock);
    free(f); free(k); free(b);
    return r;
}

JNIEXPORT jstring JNICALL Java_de_rennevio_util_PConfig_getConfigString(JNIEnv *env, jclass cls,
        jstring file, jstring key, jstring block) {
    char *v = lookup(env, file, key, block);
    jstring r = v ? (*env)->NewStringUTF(env, v) : NULL;
    free(v);
    return r;
}

JNIEXPORT jboolean JNICALL Java_de_rennevio_util_PConfig_getConfigBool(JNIEnv *env, jclass cls,
        jstring file, jstring key, jstring block) {
    char *v = lookup(env, file, key, block);
    jboolean r = v && (!strcmp(v, "1") || !strcasecmp(v, "true") || !strcasecmp(v, "yes") || !strcasecmp(v, "on"));
    free(v);
    return r;
}

JNIEXPORT jint JNICALL Java_de_rennevio_util_PConfig_getConfigInt(JNIEnv *env, jclass cls,
        jstring file, jstring key, jstring block, jint defValue) {
    char *v = lookup(env, file, key, block);
    jint r = parse_int(v, defValue);
    free(v);
    return r;
}

/* the value split at ',' and trimmed, empty items dropped (an empty value gives an empty array); null if absent */
JNIEXPORT jobjectArray JNICALL Java_de_rennevio_util_PConfig_getConfigStringArray(JNIEnv *env, jclass cls,
        jstring file, jstring key, jstring block) {
    char *v = lookup(env, file, key, block);
    if (!v) return NULL;
    const char **items = xrealloc(NULL, (strlen(v) / 2 + 1) * sizeof *items);
    int n = 0;
    for (char *s = v, *e; s; s = e) {
        if ((e = strchr(s, ','))) *e++ = 0;
        if (*(s = trim(s))) items[n++] = s;
    }
    jobjectArray r = jstrings(env, items, n);
    free(items);
    free(v);
    return r;
}

/* all block names in file order (empty array if none) */
JNIEXPORT jobjectArray JNICALL Java_de_rennevio_util_PConfig_getConfigBlocks(JNIEnv *env, jclass cls, jstring file) {
    char *f = cstr(env, file);
    pthread_mutex_lock(&lock);
    Config *c = *config_slot(f);
    int n = c ? c->n : 0;
    const char **names = xrealloc(NULL, n * sizeof *names);
    for (int i = 0; i < n; i++) names[i] = c->blocks[i].name;
    jobjectArray r = jstrings(env, names, n);
    pthread_mutex_unlock(&lock);
    free(names);
    free(f);
    return r;
}

/* the keys of block in file order (incl. keys starting with '_'), or null if the block is absent */
JNIEXPORT jobjectArray JNICALL Java_de_rennevio_util_PConfig_getConfigKeys(JNIEnv *env, jclass cls,
        jstring file, jstring block) {
    char *f = cstr(env, file), *bn = cstr(env, block);
    jobjectArray r = NULL;
    pthread_mutex_lock(&lock);
    Config *c = *config_slot(f);
    Block *b = c ? block_get(c, bn, 0) : NULL;
    if (b) {
        const char **keys = xrealloc(NULL, b->n * sizeof *keys);
        for (int i = 0; i < b->n; i++) keys[i] = b->entries[i].key;
        r = jstrings(env, keys, b->n);
        free(keys);
    }
    pthread_mutex_unlock(&lock);
    free(f);
    free(bn);
    return r;
}

JNIEXPORT void JNICALL Java_de_rennevio_util_PConfig_writeConfigString(JNIEnv *env, jclass cls,
        jstring file, jstring key, jstring block, jstring value) {
    char *f = cstr(env, file), *k = cstr(env, key), *b = cstr(env, block), *v = cstr(env, value);
    pthread_mutex_lock(&lock);
    Config *c = *config_slot(f);
    if (c) block_set(block_get(c, trim(b), 1), trim(k), trim(v));
    pthread_mutex_unlock(&lock);
    free(f); free(k); free(b); free(v);
}

JNIEXPORT void JNICALL Java_de_rennevio_util_PConfig_clearConfig(JNIEnv *env, jclass cls, jstring file) {
    char *f = cstr(env, file);
    pthread_mutex_lock(&lock);
    Config *c = *config_slot(f);
    if (c) config_clear(c);
    pthread_mutex_unlock(&lock);
    free(f);
}

JNIEXPORT void JNICALL Java_de_rennevio_util_PConfig_writeConfig(JNIEnv *env, jclass cls, jstring file) {
    char *f = cstr(env, file), *path = expand(f);
    pthread_mutex_lock(&lock);
    Config *c = *config_slot(f);
    if (c) config_write(c, path);
    pthread_mutex_unlock(&lock);
    free(f);
    free(path);
}

/* ---------------------------------------------------------------- files and logging */

/* the whole file, or null if it is missing or not a regular file */
JNIEXPORT jbyteArray JNICALL Java_de_rennevio_util_PFile_readFileContents(JNIEnv *env, jclass cls, jstring filePath) {
    char *path = expand_j(env, filePath);
    FILE *f = fopen(path, "rb");
    free(path);
    if (!f) return NULL;
    struct stat st;
    if (fstat(fileno(f), &st) || !S_ISREG(st.st_mode)) { fclose(f); return NULL; }
    char *data = xrealloc(NULL, (size_t)st.st_size);
    size_t n = fread(data, 1, (size_t)st.st_size, f);
    fclose(f);
    jbyteArray r = (*env)->NewByteArray(env, (jsize)n);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, (jsize)n, (const jbyte *)data);
    free(data);
    return r;
}

/* '\' becomes '/', repeated '/' collapse */
static void normalize(char *s) {
    char *w = s;
    for (const char *r = s; *r; r++) {
        char c = *r == '\\' ? '/' : *r;
        if (c != '/' || w == s || w[-1] != '/') *w++ = c;
    }
    *w = 0;
}

/* rel if it is absolute, else expanded base + "/" + rel; null counts as "" */
JNIEXPORT jstring JNICALL Java_de_rennevio_util_PFile_buildAbsolutePath(JNIEnv *env, jclass cls,
        jstring basePath, jstring filePath) {
    char *base = expand_j(env, basePath), *rel = cstr(env, filePath);
    char *r = xrealloc(NULL, strlen(base) + strlen(rel) + 2);
    normalize(rel);
    if (rel[0] == '/' || !*base) strcpy(r, rel);
    else if (!*rel) strcpy(r, base);
    else sprintf(r, "%s/%s", base, rel);
    normalize(r);
    jstring s = (*env)->NewStringUTF(env, r);
    free(base); free(rel); free(r);
    return s;
}

JNIEXPORT void JNICALL Java_de_rennevio_util_PLogger_logMessage(JNIEnv *env, jclass cls,
        jint level, jstring className, jstring methodName, jstring message) {
    const char *name = level >= 40000 ? "ERROR" : level >= 30000 ? "WARNING" : level >= 20000 ? "INFO"
                     : level >= 10000 ? "DEBUG" : "TRACE";
    char *c = cstr(env, className), *m = cstr(env, methodName), *msg = cstr(env, message);
    fprintf(stderr, "%s [%s.%s] %s\n", name, c, m, msg);
    free(c); free(m); free(msg);
}

/* ---------------------------------------------------------------- numeric facet cache */

typedef struct { int id; double lo, hi; } Value;
typedef struct Field { char *name; Value *v; size_t n, cap; struct Field *next; } Field;

static Field *fields;
static int max_distinct = -1;   /* [FULLTEXTSEARCH] MaxDistinctNumericValues, read once */

static Field **field_slot(const char *name) {
    Field **f = &fields;
    while (*f && strcmp((*f)->name, name)) f = &(*f)->next;
    return f;
}

/* index of the first entry with an id >= id */
static size_t lower_bound(const Field *f, int id) {
    size_t lo = 0, hi = f->n;
    while (lo < hi) {
        size_t mid = (lo + hi) / 2;
        if (f->v[mid].id < id) lo = mid + 1; else hi = mid;
    }
    return lo;
}

/* drop the entries with start <= id <= last */
static void field_drop(Field *f, int start, int last) {
    size_t w = 0;
    for (size_t i = 0; i < f->n; i++)
        if (f->v[i].id < start || f->v[i].id > last) f->v[w++] = f->v[i];
    f->n = w;
}

static void field_add(Field *f, int id, double lo, double hi) {
    if (isnan(lo) || isnan(hi)) return;
    if (f->n == f->cap) f->v = xrealloc(f->v, (f->cap = f->cap ? 2 * f->cap : 1024) * sizeof *f->v);
    f->v[f->n++] = (Value){ id, fmin(lo, hi), fmax(lo, hi) };
}

static int by_id(const void *a, const void *b) {
    int x = ((const Value *)a)->id, y = ((const Value *)b)->id;
    return (x > y) - (x < y);
}

/* the field to push ids[0..n) into: entries of those ids from an earlier push of the same reader are replaced,
   entries of other readers (other id ranges) are kept */
static Field *push_begin(const char *name, const jint *ids, jint n) {
    Field **slot = field_slot(name);
    if (!*slot) {
        *slot = xrealloc(NULL, sizeof **slot);
        **slot = (Field){ xstrdup(name), NULL, 0, 0, NULL };
    }
    int first = INT_MAX, last = INT_MIN;
    for (jint i = 0; i < n; i++) {
        if (ids[i] < first) first = ids[i];
        if (ids[i] > last) last = ids[i];
    }
    field_drop(*slot, first, last);
    return *slot;
}

/* keep the entries sorted by id (pushes of different readers can arrive in any order) */
static void push_end(Field *f) {
    for (size_t i = 1; i < f->n; i++)
        if (f->v[i].id < f->v[i - 1].id) { qsort(f->v, f->n, sizeof *f->v, by_id); return; }
}

JNIEXPORT void JNICALL Java_de_rennevio_util_PFacetEvaluator_pushCacheData(JNIEnv *env, jclass cls,
        jstring fieldName, jintArray ids, jdoubleArray values, jint n) {
    n = clampn(env, clampn(env, n, ids), values);
    if (n == 0) return;
    char *name = cstr(env, fieldName);
    jint *id = ints(env, ids, n);
    jdouble *val = doubles(env, values, n);
    pthread_mutex_lock(&lock);
    Field *f = push_begin(name, id, n);
    for (jint i = 0; i < n; i++) field_add(f, id[i], val[i], val[i]);
    push_end(f);
    pthread_mutex_unlock(&lock);
    free(name); free(id); free(val);
}

/* doc i owns the pairs lo,hi in values[ends[i-1] .. ends[i]) (ends[-1] = 0) */
JNIEXPORT void JNICALL Java_de_rennevio_util_PFacetEvaluator_pushRangeData(JNIEnv *env, jclass cls,
        jstring fieldName, jintArray ids, jintArray ends, jdoubleArray values, jint n) {
    n = clampn(env, clampn(env, n, ids), ends);
    if (n == 0) return;
    char *name = cstr(env, fieldName);
    jint *id = ints(env, ids, n), *end = ints(env, ends, n);
    jint nv = clampn(env, end[n - 1], values);
    jdouble *val = doubles(env, values, nv);
    pthread_mutex_lock(&lock);
    Field *f = push_begin(name, id, n);
    for (jint i = 0; i < n; i++)
        for (jint k = i ? end[i - 1] : 0; k >= 0 && k + 1 < end[i] && k + 1 < nv; k += 2)
            field_add(f, id[i], val[k], val[k + 1]);
    push_end(f);
    pthread_mutex_unlock(&lock);
    free(name); free(id); free(end); free(val);
}

/* on reader close: drop the entries start <= id < end of the listed fields */
JNIEXPORT void JNICALL Java_de_rennevio_util_PFacetEvaluator_cleanupIndexReader(JNIEnv *env, jclass cls,
        jobjectArray fieldNames, jint start, jint end) {
    jsize n = fieldNames ? (*env)->GetArrayLength(env, fieldNames) : 0;
    for (jsize i = 0; i < n && end > start; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, fieldNames, i);
        char *name = cstr(env, s);
        (*env)->DeleteLocalRef(env, s);
        pthread_mutex_lock(&lock);
        Field **slot = field_slot(name), *f = *slot;
        if (f) {
            field_drop(f, start, end - 1);
            if (f->n == 0) { *slot = f->next; free(f->v); free(f->name); free(f); }
        }
        pthread_mutex_unlock(&lock);
        free(name);
    }
}

typedef struct { double value; int count, lastDoc; } Distinct;

static int by_value(const void *a, const void *b) {
    double x = ((const Distinct *)a)->value, y = ((const Distinct *)b)->value;
    return (x > y) - (x < y);
}

/* result of evaluateMinMax (caller holds the lock): r[0] = number of ids with a value, then (min, max, count)
   triples: one triple (v, v, docs with v) per distinct value if collect is set, all values are points and there are
   at most max_distinct of them; else one triple (min, max, r[0]). No triple if no id has a value. */
static double *evaluate(const Field *f, const jint *ids, jint n, int collect, int *len) {
    if (max_distinct < 0) {   /* same key and default as FieldDefinitions.maxDistinctValues */
        Config partsol = { 0 };
        char *path = expand("$CADENAS_SETUP/partsol.cfg");
        config_read(&partsol, path);
        max_distinct = parse_int(config_get(&partsol, "FULLTEXTSEARCH", "MaxDistinctNumericValues"), 25);
        if (max_distinct < 0) max_distinct = 0;
        config_clear(&partsol);
        free(path);
    }
    Distinct *d = xrealloc(NULL, (size_t)(max_distinct + 1) * sizeof *d);
    int docs = 0, nd = 0;
    double min = INFINITY, max = -INFINITY;
    for (jint i = 0; i < n; i++) {
        size_t j = lower_bound(f, ids[i]);
        if (j < f->n && f->v[j].id == ids[i]) docs++;
        for (; j < f->n && f->v[j].id == ids[i]; j++) {
            const Value *v = &f->v[j];
            if (v->lo < min) min = v->lo;
            if (v->hi > max) max = v->hi;
            if (!collect) continue;
            if (v->lo != v->hi) { collect = 0; continue; }   /* a range is never a point */
            int k = 0;
            while (k < nd && d[k].value != v->lo) k++;
            if (k == nd) {
                if (nd == max_distinct) { collect = 0; continue; }
                d[nd++] = (Distinct){ v->lo, 0, -1 };
            }
            if (d[k].lastDoc != i) { d[k].count++; d[k].lastDoc = i; }   /* count each doc once per value */
        }
    }
    double *r;
    if (docs == 0) {
        *len = 1;
        r = xrealloc(NULL, sizeof *r);
    } else if (collect) {
        qsort(d, (size_t)nd, sizeof *d, by_value);
        *len = 1 + 3 * nd;
        r = xrealloc(NULL, (size_t)*len * sizeof *r);
        for (int k = 0; k < nd; k++) {
            r[1 + 3 * k] = r[2 + 3 * k] = d[k].value;
            r[3 + 3 * k] = d[k].count;
        }
    } else {
        *len = 4;
        r = xrealloc(NULL, 4 * sizeof *r);
        r[1] = min; r[2] = max; r[3] = docs;
    }
    r[0] = docs;
    free(d);
    return r;
}

/* baseDocId is only a hint: the ids are absolute facet-cache ids. null if nothing was pushed for the field */
JNIEXPORT jdoubleArray JNICALL Java_de_rennevio_util_PFacetEvaluator_evaluateMinMax(JNIEnv *env, jclass cls,
        jstring fieldName, jint baseDocId, jintArray ids, jint n, jboolean collectValues) {
    n = clampn(env, n, ids);
    char *name = cstr(env, fieldName);
    jint *id = ints(env, ids, n);
    double *r = NULL;
    int len = 0;
    pthread_mutex_lock(&lock);
    Field *f = *field_slot(name);
    if (f) r = evaluate(f, id, n, collectValues, &len);
    pthread_mutex_unlock(&lock);
    jdoubleArray a = r ? (*env)->NewDoubleArray(env, len) : NULL;
    if (a) (*env)->SetDoubleArrayRegion(env, a, 0, len, r);
    free(name); free(id); free(r);
    return a;
}
