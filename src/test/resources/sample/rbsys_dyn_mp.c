/* Entry vectors of the sample program */
typedef void (*PRC_PTR)(void);

extern void proc_timer(void);
extern void proc_idle(void);

static const PRC_PTR c_tasks[] =
{
    &proc_timer,
    &proc_idle,
    (PRC_PTR)0
};
